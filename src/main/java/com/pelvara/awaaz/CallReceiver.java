/*
 * Reacts to phone-state broadcasts. When a cellular call starts ringing, it ends any ongoing
 * in-app call on a background task. When the phone returns to idle, it may offer, on a new thread,
 * to invite the other party of the last call. inviteUser applies a random throttle based on a
 * stored count of declined invites, then showInvitationRequest reads the newest call-log entry,
 * drops unsaved contacts, opted-out numbers and numbers the server reports as existing users, and
 * posts a notification for outgoing calls. setIntents fills the PendingIntent fields the
 * notification's buttons read, using the context field that onReceive sets.
 */
package com.pelvara.awaaz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Random;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Assigned on each onReceive; setIntents builds its broadcasts with it, so it must be set
     * before an invite is prepared.
     */
    Context context;

    public CallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String state = intent.getStringExtra("state");

        // Must run before the checks below, since the idle branch reads Utils.prefDisableInvites.
        Utils.loadPreferences(context);

        // The constant is the receiver of equals, so a missing "state" extra gives false in both
        // checks instead of throwing.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if( Utils.inCall() ) { //End the ongoing VoIP call when a cellular call rings
                // endCall runs on an AsyncTask worker rather than the receiver's thread, and the
                // null check skips it when MainActivity holds no call helper.
                AsyncTask<Void, Void, Void> endCallTask = new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        if( MainActivity.callHelper != null ) MainActivity.callHelper.endCall(Utils.INCOMING_CALL, false, true);
                        return null;
                    }
                };
                endCallTask.execute(null, null, null);
            }
        }

        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // The invite path runs on its own thread because showInvitationRequest sleeps and does
            // a network read.
            new Thread(new Runnable() {
                public void run() {
                    if (Utils.prefDisableInvites) {
                        return;
                    }
                    inviteUser(context);
                }
            }).start();
        }

    }

    /**
     * Action names for the broadcasts fired by the invite notification's buttons.
     */
    static final String INVITATION_RECEIVER_INVITE = "com.pelvara.awaaz.INVITATION_RECEIVER_INVITE";
    static final String INVITATION_RECEIVER_NO = "com.pelvara.awaaz.INVITATION_RECEIVER_NO";
    static final String INVITATION_RECEIVER_NEVER = "com.pelvara.awaaz.INVITATION_RECEIVER_NEVER";
    static final String INVITATION_RECEIVER_NEVER_INDIVIDUAL = "com.pelvara.awaaz.INVITATION_RECEIVER_NEVER_INDIVIDUAL";
    static final String INVITATION_RECEIVER_NEVER_EVERYONE = "com.pelvara.awaaz.INVITATION_RECEIVER_NEVER_EVERYONE";

    /**
     * Filled by setIntents and read when the notification's action buttons are added.
     */
    Intent intentInvite;
    Intent intentNo;
    Intent intentNever;

    PendingIntent pendingIntentInvite;
    PendingIntent pendingIntentNo;
    PendingIntent pendingIntentNever;

    /**
     * The stored "invites_declined" value must parse as an int; when it is absent or empty, no
     * throttling is applied.
     */
    private void inviteUser(Context context) {
        String invitationsDeclined = Utils.getPreference(context, "invites_declined");

        Log.d("Zip Phone", "invites_declined: " + invitationsDeclined);

        if( invitationsDeclined != null && !invitationsDeclined.isEmpty() ) {
            // decCount is declines plus one, and the invite continues only when the random number
            // divides evenly by it, so roughly one in decCount attempts shows it: with 2 declines
            // decCount is 3, so 12 proceeds and 13 skips.
            int decCount = Integer.parseInt(invitationsDeclined) + 1;
            int rndNum = new Random().nextInt(999999);

            //The more invitations were declined, the less often one is shown
            if( rndNum % decCount != 0 ) {
                Log.d("Zip Phone", "Skipping invite.");
                return;
            }
        }
        showInvitationRequest(context);
    }

    private void showInvitationRequest(Context context) {


        try {
            // This runs on the worker thread from onReceive; an interrupt is only printed and the
            // method carries on.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        StringBuffer sb = new StringBuffer();
        Uri callLogUri = CallLog.Calls.CONTENT_URI;
        // "LIMIT 1" is appended to the sort order so at most the newest row by date comes back,
        // meaning the loop body runs at most once.
        Cursor managedCursor = context.getContentResolver().query(callLogUri,
                null, null, null, CallLog.Calls.DATE+" DESC LIMIT 1");
        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
        int name = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        sb.append("Call Details :");
        while (managedCursor.moveToNext()) {
            String phNumber = managedCursor.getString(number);
            String callType = managedCursor.getString(type);
            String callName = managedCursor.getString(name);
            // Each early return closes the cursor itself, since the close after the loop is
            // skipped.
            if (callName == null || callName.isEmpty()) { //Only saved contacts are invited
                managedCursor.close();
                return;
            }
            String callDuration = managedCursor.getString(duration);

            //Check if invitations are allowed for this phone.
            String isInviteAllowedRaw = Utils.getPreference(context, "invite_" + phNumber);
            // A stored "0" for this number blocks invites; an absent or any other value allows
            // them.
            if( isInviteAllowedRaw != null && isInviteAllowedRaw.equals("0")) {
                //Invitation not allowed for the user.
                Log.d("Zip Phone", "Invitations not allowed for user");
                managedCursor.close();
                return;
            }
            // The cleaned number is sent to the server; a reply of exactly "0" means the number is
            // not yet a user, and any other reply stops the invite.
            String phoneNumbersToInvite = Utils.readURL("https://invites.example/checkCurrentUsers.php?phonenumbers=" + Utils.getCleanPhoneNumber(context, phNumber), 10);
            Log.d("Zip Phone", "phoneNumbersToInvite: " + phoneNumbersToInvite);

            if (!phoneNumbersToInvite.equals("0")) {
                Log.d("Zip Phone", "User already has the app.");
                managedCursor.close();
                return;
            }

            Log.d("Zip Phone", "Showing invite option");

            // Only outgoing calls get a notification; other call types leave the switch with
            // nothing done.
            switch (Integer.parseInt(callType)) {
                case CallLog.Calls.OUTGOING_TYPE:

                    Intent myIntent = new Intent(context, SetupActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    myIntent.putExtra("action", "inviteuser");
                    myIntent.putExtra("name", callName);
                    myIntent.putExtra("number", phNumber);
                    myIntent.putExtra("duration", callDuration);

                    // Must come before the builder, because addAction reads the pending intents
                    // that setIntents creates.
                    setIntents(myIntent);

                    // With request code 0 and FLAG_UPDATE_CURRENT, a later invite refreshes the
                    // extras of the existing pending intent instead of adding a new one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                            0, myIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder
                            = new NotificationCompat.Builder(context);

                    Notification myNotification = builder
                            .setContentTitle("Invite " + callName + " to Zip Phone.")
                            .setContentText("Talk for free next time. Tap for more information")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .addAction(R.drawable.cross, "Never", pendingIntentNever)
                            .addAction(R.drawable.cross, "Not Now", pendingIntentNo)
                            .addAction(R.drawable.tick, "Invite!", pendingIntentInvite)
                            .build();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    //Run only for the last call record
                    notificationManager.notify(null, Utils.AwaazNotifications.INVITE_USER_NOTIFICATION.ordinal(), myNotification);

                    break;
            }
        }
        managedCursor.close();
    }


    /**
     * Builds three broadcasts carrying the number and name copied from myIntent. They share
     * request code 0 but differ in action, so each is its own PendingIntent, and
     * FLAG_UPDATE_CURRENT swaps in the newest contact's extras.
     */
    private void setIntents(Intent myIntent) {
        intentInvite = new Intent();
        intentInvite.setAction(INVITATION_RECEIVER_INVITE);
        intentInvite.putExtra("number", myIntent.getStringExtra("number"));
        intentInvite.putExtra("name", myIntent.getStringExtra("name"));
        pendingIntentInvite = PendingIntent.getBroadcast(context, 0, intentInvite, PendingIntent.FLAG_UPDATE_CURRENT);

        intentNo = new Intent();
        intentNo.setAction(INVITATION_RECEIVER_NO);
        intentNo.putExtra("number", myIntent.getStringExtra("number"));
        intentNo.putExtra("name", myIntent.getStringExtra("name"));
        pendingIntentNo = PendingIntent.getBroadcast(context, 0, intentNo, PendingIntent.FLAG_UPDATE_CURRENT);

        intentNever = new Intent();
        intentNever.setAction(INVITATION_RECEIVER_NEVER);
        intentNever.putExtra("number", myIntent.getStringExtra("number"));
        intentNever.putExtra("name", myIntent.getStringExtra("name"));
        pendingIntentNever = PendingIntent.getBroadcast(context, 0, intentNever, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
