/*
 * Background service that hashes every phone number in the device contacts and uploads them in
 * batches, reporting progress through a notification and an optional static Handler.
 * onStartCommand starts a worker thread that runs getAllContacts() unless another sync is already
 * running. getAllContacts() walks the contacts, calls sendContactsToServer() per batch, and saves
 * a hash of all numbers so later syncs can tell what changed. The static firstRun flag links the
 * two methods: it marks only the first batch of each sync.
 */
package services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvara.awaaz.GCM;
import com.pelvara.awaaz.R;
import com.pelvara.awaaz.SetupActivity;
import com.pelvara.awaaz.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactsUpdateService extends Service {

    public static final int SYNC_STARTED = 1;
    public static final int SYNC_COMPLETED = 2;
    public static final int SYNC_PROGRESS_UPDATE = 3;
    private static final int NUM_CONTACTS_EACH_POST = 500;

    private static boolean firstRun;
    /**
     * Set from outside the service. It receives SYNC_PROGRESS_UPDATE with an Integer percent and
     * SYNC_COMPLETED; while it is null, no messages are sent.
     */
    public static Handler handler = null;
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    @SuppressWarnings("FieldCanBeLocal")
    private NotificationCompat.Builder mBuilder = null;

    private NotificationManager mNotifyManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Log.d("Zip Phone", "Starting contacts sync");

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Contacts Synchronization")
                .setContentText("Sync in progress")
                .setSmallIcon(R.drawable.ic_action_refresh);

        Intent myIntent = new Intent(this, SetupActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
        mBuilder.setContentIntent(pendingIntent);

        Thread syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A start that arrives during a sync makes this thread exit at once, without
                // sending SYNC_COMPLETED.
                if (isRunning.compareAndSet(false, true)) {
                    // Upload is skipped only when the extra is present and explicitly false; a
                    // null intent, as delivered on a sticky restart, uploads.
                    if ((intent != null) && (intent.hasExtra("upload")) && (!intent.getExtras().getBoolean("upload"))) {
                        Log.d("Zip Phone", "Starting with intent");
                        getAllContacts(getApplicationContext(), false);
                    } else {
                        Log.d("Zip Phone", "Starting without intent");
                        getAllContacts(getApplicationContext(), true);
                    }
                    // Cleared after getAllContacts returns, including after the early return on a
                    // failed batch, so a later start can sync again.
                    isRunning.set(false);

                    Message message = new Message();
                    message.what = SYNC_COMPLETED;

                    if (handler != null) {
                        handler.sendMessage(message);
                    }
                }
            }
        });

        syncThread.start();
        return START_STICKY;
    }

    public boolean getAllContacts(Context context, boolean upload) {

        ContentResolver cr = context.getContentResolver();
        ArrayList<String> allContacts = new ArrayList<String>();

        String hashHelper = "";
        // Reset at the start of each sync so the first batch sent carries the firstrun parameter.
        firstRun = true;
        boolean success = true;

        Message message = new Message();
        boolean result = true;

        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0", null, null);

        if (cur.getCount() > 0) {

            Log.d("Zip Phone", "Sync'ing " + cur.getCount() + " contacts. Uploading: " + upload);

            while (cur.moveToNext()) {

                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    while (pCur.moveToNext()) {

                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        // Raw numbers are concatenated here for the change hash, while the list
                        // holds hashes of the cleaned numbers.
                        hashHelper += phoneNo;

                        String currentNumber = Utils.getCleanPhoneNumber(context, phoneNo);
                        String contactHash = Utils.getHash(currentNumber);

                        allContacts.add(contactHash);
                    }

                    pCur.close();

                    // Checked after each whole contact, so a batch can exceed 500 by that
                    // contact's extra numbers.
                    if ((allContacts.size() >= NUM_CONTACTS_EACH_POST) && (upload)) {
                        success = sendContactsToServer(context, allContacts);

                        // A failed batch ends the sync at once: no hashes or upload flag are
                        // saved, and the progress notification is removed.
                        if (!success) {
                            cur.close();
                            mNotifyManager.cancel(Utils.AwaazNotifications.CONTACTS_SYNC_NOTIFICATION.ordinal());
                            stopSelf();
                            return false;
                        } else {
                            allContacts.clear();
                        }
                    }

                }

                // Reported every tenth row using integer math; for example, position 50 of 200
                // gives 25 percent.
                if ((cur.getPosition() % 10 == 0) && (upload)) {

                    Integer progress = cur.getPosition() * 100 / cur.getCount();

                    mBuilder.setProgress(100, progress, false);
                    mNotifyManager.notify(Utils.AwaazNotifications.CONTACTS_SYNC_NOTIFICATION.ordinal(), mBuilder.build());
                    message.what = SYNC_PROGRESS_UPDATE;
                    message.obj = progress;

                    Log.d("Zip Phone", "Contacts sync progress: " + progress);

                    if (handler != null) {
                        // A copy is sent on each update so the reused template message is never
                        // handed to the handler itself.
                        handler.sendMessage(Message.obtain(message));
                    }
                }

            }

            // Sends whatever is left after the last full batch.
            if ((allContacts.size() > 0)  && (upload)) {
                success = sendContactsToServer(context, allContacts);
            }

            if (!success) {
                result = false;
            }

            // The draft hash is saved on every sync, even without upload. The uploaded hash and
            // the flag are saved only when uploading and every batch succeeded.
            String finalHash = Utils.getHash(hashHelper);
            Utils.setPreference(context, "draftcontactshash", finalHash);

            if (upload && success) {
                Utils.setPreference(context, "contactsuploaded", "1");
                Utils.setPreference(context, "contactshash", finalHash);
            }

            Log.d("Zip Phone", "Sync over.");

        }
        cur.close();

        mBuilder.setContentText("Sync complete.");
        mNotifyManager.cancel(Utils.AwaazNotifications.CONTACTS_SYNC_NOTIFICATION.ordinal());
        stopSelf();

        return result;
    }

    private boolean sendContactsToServer(Context context, ArrayList<String> allContacts) {

        boolean sent = false;
        Map<String, String> params = new HashMap<String, String>();

        // Hashes are joined with '|' and the trailing separator is removed below.
        String phoneNumbers = "";

        for (String phoneNo : allContacts) {
            phoneNumbers += phoneNo + "|";
        }


        // Remove the last '|' char
        if (phoneNumbers.length() > 0) {
            phoneNumbers = phoneNumbers.substring(0, phoneNumbers.length() - 1);

            // Only the first batch of a sync is marked; clearing the shared flag keeps later
            // batches unmarked.
            if (firstRun) {
                params.put("firstrun", "1");
                firstRun = false;
            }

            params.put("myphonenumber", Utils.getPhoneNumber(context));
            params.put("phonenumbers", phoneNumbers);

            try {
                GCM.post("https://app-server.example/phonenumbers.php", params);
                sent = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else { // Empty contact list?
            // An empty list counts as sent, so it never stops a sync.
            sent = true;
        }

        return sent;
    }

}
