/*
 * When the charger connects, runs the invitation suggestor. Then, at most once a day and only if
 * contacts were uploaded before, it fetches contacts from the server on a thread and starts
 * ContactsUpdateService without upload. The static handler takes the service's SYNC_COMPLETED
 * message and compares stored contact hashes. On a mismatch it clears the upload flag and starts
 * the service again. The static context c is shared between onReceive and the handler.
 */
package com.pelvara.awaaz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvara.awaaz.customclasses.InvitationSuggestor;

import services.ContactsUpdateService;

public class ChargerConnected extends BroadcastReceiver {

    public ChargerConnected() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        InvitationSuggestor suggestor = InvitationSuggestor.getInstance(context);
        suggestor.run();

        String lastSynctime = Utils.getPreference(context, "lastsynctime");
        if( lastSynctime != null && !lastSynctime.isEmpty() ) {
            long lastSyncedTime = Long.parseLong(lastSynctime);
            //Sync at most once a day
            long syncTime = 24 * 60 * 60 * 1000;
            // The window is 86,400,000 ms: after a sync at time T, every later call returns early
            // until the clock passes T + 86,400,000.
            if( lastSyncedTime + syncTime > (System.currentTimeMillis())) {
                return;
            }
        }

        // The timestamp is written before the upload check, so a day's window is used up even when
        // no sync starts.
        Utils.setPreference(context, "lastsynctime", String.valueOf(System.currentTimeMillis()));

        String contactsUploaded = Utils.getPreference(context, "contactsuploaded");

        c = context;

        if( contactsUploaded != null && contactsUploaded.equals("1") ) {

            new Thread(new Runnable() {
                public void run() {
                    Utils.getContactsFromServer(context);
                }
            }).start();

            // The service uses this handler to post its result; SYNC_COMPLETED is handled below.
            ContactsUpdateService.handler = handler;
            Log.d("Zip Phone", "Launching contacts sync from ChargerConnected");
            Intent i = new Intent(c, ContactsUpdateService.class);
            i.putExtra("upload", false);
            c.startService(i);
        }
    }

    /**
     * Static so the static handler can reach it; onReceive sets it before starting the service.
     */
    static Context c;

    static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            if( message.what == ContactsUpdateService.SYNC_COMPLETED ) {  //Contacts synced.
                String oldHash = Utils.getPreference(c, "contactshash");
                String newHash = Utils.getPreference(c, "draftcontactshash");
                // A null on either side counts as a mismatch and triggers a new sync.
                if( oldHash == null || newHash == null || !oldHash.equals(newHash) ) {
                    Log.d("Zip Phone", "Contacts hash mismatch. Queueing contact sync.");
                    Utils.setPreference(c, "contactsuploaded", "0");
                    //Launch service
                    Intent i = new Intent(c, ContactsUpdateService.class);
                    c.startService(i);
                } else Log.d("Zip Phone", "Contacts hash match.");
            }
        }
    };
}
