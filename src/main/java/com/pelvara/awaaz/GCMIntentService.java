package com.pelvara.awaaz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelvara.awaaz.analytics.MixPanel;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * Handles GCM registration and server pushes. Pushes are dispatched on the "notification" extra.
 */
public class GCMIntentService extends GCMBaseIntentService
{
    @SuppressWarnings("hiding")
    private static final String TAG = "Awaaz GCMIntentService";
    
    Handler mMainThreadHandler = null;
    /**
     * Static so that a later "call_cancelled" push, handled in a separate onMessage call, can end
     * the call started by "incoming_call". Only the accepted-call path assigns it.
     */
    private static CallHelper callHelper;
    
    public GCMIntentService()
    {
        super(Utils.SENDER_ID);
        // Created in the constructor, so it posts to the thread that builds the service.
        // onRegistered uses it to run the follow-up there.
        mMainThreadHandler = new Handler();
    }
    
    @Override
    //called once the device is registered with GCM
    protected void onRegistered(Context context, final String registrationID)
    {
        Log.d(TAG, "Device registered: regId = " + registrationID);
        
        String phone = Utils.getPhoneNumber(context);
        
        //stores reg id and phone number on the server
        GCM.register(context, Utils.getOwnerName(context), Utils.getOwnerEmail(context), phone, registrationID);
        
        //post handler for the main thread to run
        mMainThreadHandler.post(new Runnable()
        {
            
            @Override
            public void run()
            {
                Log.d("Zip Phone", "GCM registration finished.");
                // The application context is used because the Runnable runs later, outside this
                // callback.
                Utils.toggleServerUpdates(getApplicationContext(), true);
            }
        });
    }
    
    @Override
    protected void onUnregistered(Context context, String regId)
    {
        Log.d(TAG, "Device unregistered");
    }
    
    @Override
    //when the server updates the device with a notification
    protected void onMessage(Context context, Intent intent)
    {
        //Let's check if 3g awaaz is enabled
        Utils.loadPreferences(this);
        
        //if intent sent from any of these tells the type of notification
        if (intent != null && intent.getExtras() != null)
        {
            //the type of notification sent by the server
            String notification = intent.getExtras().getString("notification");
            // A push without a type string is ignored.
            if (notification == null || notification.isEmpty())
            {
                return; //notification is missing? can't do anything
            }
            
            if (notification.equals("call_cancelled"))
            {
            	/* Call cancelled notification received before the call was connected
            	 * This could either happen because the other person cancelled/disconnected the call
            	 * OR if this phone's wifi came back and call was being made on WiFi and was no longer needed
            	 */
                Log.d("Zip Phone", "Call cancelled before data connection could be established.");
                
                // Null when no accepted call is pending. It is cleared afterwards, so a repeated
                // cancel does nothing.
                if (callHelper != null)
                {
                	Log.d("Zip Phone", "Stopping call helper.");
                    callHelper.resetVars();
                    callHelper.endCall("Incoming call terminated prematurely", false, true);
                    callHelper = null;
                }
            }
            //the case if calling phone number goes offline
            else if (notification.equals("contact_offline"))
            {
                Log.d("Zip Phone", "User offline: " + intent.getExtras().getString("phone_number"));
                
                //update the db
                DbHelper db = new DbHelper(context);
                // After removal, checkNumber reports false, and the dialer receiver then leaves
                // calls to this number to the normal dialer. close() applies the change.
                db.removeNumber(intent.getExtras().getString("phone_number"));
                db.close();
                
                //update activity
                updateStatusActivity();
                
                WakeLocker.release();
            }
            
            //the case if user goes online
            else if (notification.equals("contact_online"))
            {
                Log.d("Zip Phone", "User online: " + intent.getExtras().getString("phone_number"));
                
                //update the db
                DbHelper db = new DbHelper(context);
                // Marks the number ONLINE so outgoing calls to it are taken over by the dialer
                // receiver. close() applies the change.
                db.insertNumber(intent.getExtras().getString("phone_number"), Utils.ContactsStatus.ONLINE);
                db.close();
                
                //update activity
                updateStatusActivity();
                
                WakeLocker.release();
            }
            
            //the case if user joins Awaaz
            else if (notification.equals("contact_joined_awaaz"))
            {
                String contactPhone = intent.getExtras().getString("phone_number");
                String contactName = Utils.getContactDisplayNameByNumber(contactPhone, getApplicationContext());
                
                //notify the user
                //get a compat notification instance
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                
                //add the things that the builder will need
                Notification myNotification = builder
                        .setContentTitle(contactName + " signed up")
                        .setContentText("Enjoy your free calls on Zip Phone!")
                        .setSmallIcon(R.drawable.ic_launcher)//small image
                        .setAutoCancel(true)//notification should disappear after a click
                        .build();
                
                //issue the notification
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // A null tag with the same id replaces any earlier sign-up notice, so only the
                // latest one is shown.
                notificationManager.notify(null, Utils.AwaazNotifications.USER_SIGNED_UP_NOTIFICATION.ordinal(), myNotification);
                
                //analytics
                MixPanel mixpanel = new MixPanel(getApplicationContext());
                mixpanel.track("contact_joined_notif", true);
                mixpanel.flush();
                
                WakeLocker.release();
            }
            //a message from the server, shown to the user as a notification
            else if (notification.equals("server_notification"))
            {
                //get a compat notification instance
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
                contentView.setImageViewResource(R.id.notification_image, R.drawable.ic_launcher);
                contentView.setTextViewText(R.id.notification_text, intent.getExtras().getString("text"));
                
                //add the things that the builder will need
                Notification myNotification = builder
                        .setContentTitle("Awaaz Server Notification")
                        .setContentText(intent.getExtras().getString("text"))
                        .setSmallIcon(R.drawable.ic_launcher)//small image
                        .setAutoCancel(true)//notification should disappear after a click
                        .setContent(contentView)
                        .build();
                myNotification.contentView = contentView;
                
                //issue the notification
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // This id differs from the sign-up id, so server messages do not replace sign-up
                // notices.
                notificationManager.notify(null, Utils.AwaazNotifications.SERVER_NOTIFICATION.ordinal(), myNotification);
                
                WakeLocker.release();
            }
            
            else if (notification.equals("incoming_call"))
            {
                boolean isInCall = false;
                
                TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                
                // Busy means a cellular call is not idle or a data call is already streaming.
                if(tMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE && !Streamer.inCall)
                {//not in call
                    isInCall = false;
                }
                else
                {//already in a phone call
                    isInCall = true;
                }
                
                if (isInCall)
                {
                    // The busy and no-data rejections use a local helper, so the static helper is
                    // left untouched.
                    CallHelper callHelper = new CallHelper(this, null, null);
                    callHelper.rejectCall("iambusy");
                    
                    Log.d(TAG, "I am busy.");
                    WakeLocker.release();
                }
                else if (!Utils.isWifiConnected(this) && !Utils.canMakeCellularDataCall(this, true))
                {
                    CallHelper callHelper = new CallHelper(this, null, null);
                    callHelper.rejectCall("nodata");
                    
                    WakeLocker.release();
                    
                    Log.d(TAG, "No data.");
                }
                else
                {
                    try
                    {
                        Log.d(TAG, "Returning call..");
                        
                        //call the CallHelper class on the given port number and externalIP
                        callHelper = new CallHelper(this, null, null);
                        
                        String externalIP = intent.getExtras().getString("external_ip");
                        // A missing or non-numeric port throws here. The catch below logs it and
                        // no call is placed.
                        int externalPort = Integer.parseInt(intent.getExtras().getString("external_port"));
                        String internalIP = intent.getExtras().getString("internal_ip");
                        int internalPort = Integer.parseInt(intent.getExtras().getString("internal_port"));
                        
                        String phone = intent.getExtras().getString("phone_number");
                        
                        User user = new User(phone, internalIP, internalPort, externalIP, externalPort);
                        
                        Utils.showDebugMessage(null, null, "Incoming call from: " + phone);
                        
                        //start the call, replying to the caller
                        callHelper.callPhone(user, true);
                    }
                    catch (Exception e)
                    {
                        Log.e("GCMIntentService Exception: ", e.toString());
                    }
                }
            }
        }
    }
    
    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        Log.d(TAG, "Received deleted messages notification");
        String message = "Received a deleted message.";
        // Pushes dropped by GCM are reported as one generic notification.
        generateNotification(context, message);
    }
    
    @Override
    public void onError(Context context, String errorId)
    {
        Log.d(TAG, "Received error: " + errorId);
    }
    
    @Override
    protected boolean onRecoverableError(Context context, String errorId)
    {
        // log message
        Log.d(TAG, "Received recoverable error: " + errorId);
        // The base class decides whether registration is retried.
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message)
    {
        int icon = R.drawable.ic_launcher;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
        .setSmallIcon(icon)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(message)
        .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notify(int, ...) uses a null tag, so id 0 shares the id space of the ordinal-based ids
        // above.
        mNotificationManager.notify(0, mBuilder.build());
    }
    
    //update BroadcastReceiver
    private void updateStatusActivity()
    {
        Intent intent = new Intent();
        // Must match the action filtered by the receiver that refreshes the online contacts list.
        intent.setAction("com.pelvara.awaaz.UPDATE_ONLINE_CONTACTS");
        this.sendBroadcast(intent);
    }


}
