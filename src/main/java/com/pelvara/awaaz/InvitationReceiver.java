/*
 * Handles the buttons on the post-call invitation notification, which arrive as broadcasts
 * carrying a "number" and "name" extra. Each delivery first clears the invitation notification,
 * then branches on the intent action to send an invitation SMS, count a decline, or turn
 * invitations off for everyone or for one number. The plain "never" action does not decide
 * anything itself: it posts a follow-up notification whose two buttons broadcast back here with
 * the everyone or individual action.
 */
package com.pelvara.awaaz;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.pelvara.awaaz.analytics.MixPanel;
import com.pelvara.awaaz.customclasses.ListViewContact;

import java.util.ArrayList;

public class InvitationReceiver extends BroadcastReceiver {

    static AlertDialog alertDialog;
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs for every action, so the notification that was tapped is dismissed even if the
        // extras turn out to be unusable.
        notificationManager.cancel(Utils.AwaazNotifications.INVITE_USER_NOTIFICATION.ordinal());

        String number = intent.getStringExtra("number");
        String name = intent.getStringExtra("name");

        // Without a number nothing more happens and no analytics event is tracked.
        if (number != null && !number.isEmpty()) {

            String action = intent.getAction();

            ArrayList<ListViewContact> contacts = new ArrayList<>();
            // The SMS helper takes a list, so the single contact is wrapped in a one-element list.
            ListViewContact contact = new ListViewContact(name, number, null, null);
            contacts.add(contact);

            MixPanel mixPanel = new MixPanel(context);
            if (CallReceiver.INVITATION_RECEIVER_INVITE.equals(action)) {
                mixPanel.track("post_call_invite_action", "sent");
                Utils.sendInvitationSMS(context, null, contacts);
            } else if (CallReceiver.INVITATION_RECEIVER_NO.equals(action)) {
                mixPanel.track("post_call_invite_action", "denied");
                String declined = Utils.getPreference(context, "invites_declined");
                // The counter is kept as a string preference: absent becomes "1", and "2" becomes
                // "3"; a stored value that is not an integer makes parseInt throw.
                Utils.setPreference(context, "invites_declined", String.valueOf(declined == null ? 1 : Integer.parseInt(declined) + 1));

            } else if (CallReceiver.INVITATION_RECEIVER_NEVER_EVERYONE.equals(action)) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPref.edit();
                // commit() writes synchronously, so the flag is stored before the toast is shown.
                editor.putBoolean("pref_disable_invites", true);
                editor.commit();
                Toast.makeText(context, "All invitations disabled.", Toast.LENGTH_LONG).show();
                mixPanel.track("post_call_invite_action", "never_everyone");
                mixPanel.flush();

            } else if (CallReceiver.INVITATION_RECEIVER_NEVER_INDIVIDUAL.equals(action)) {
                // Opt-outs are keyed per phone number as "invite_" plus the raw number, with the
                // value "0".
                Utils.setPreference(context, "invite_" + contact.phoneNumber, "0");
                Toast.makeText(context, "Invitations disabled for " + name + ".", Toast.LENGTH_LONG).show();
                mixPanel.track("post_call_invite_action", "never_single");
                mixPanel.flush();
           } else if (CallReceiver.INVITATION_RECEIVER_NEVER.equals(action)) {
                // Ask whether to disable invitations for this contact only or for everyone
                Intent everyoneIntent = new Intent();
                everyoneIntent.setAction(CallReceiver.INVITATION_RECEIVER_NEVER_EVERYONE);
                everyoneIntent.putExtra("number", number);
                everyoneIntent.putExtra("name", name);
                // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, but their
                // actions differ, so they stay separate and neither overwrites the other's extras.
                PendingIntent everyonePendingIntent = PendingIntent.getBroadcast(context, 0,
                        everyoneIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent individualIntent = new Intent();
                individualIntent.setAction(CallReceiver.INVITATION_RECEIVER_NEVER_INDIVIDUAL);
                individualIntent.putExtra("number", number);
                individualIntent.putExtra("name", name);
                PendingIntent individualPendingIntent = PendingIntent.getBroadcast(context, 0,
                        individualIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                Notification myNotification = builder.setContentTitle("Disable Invitations")
                            .setContentText("Just for " + name + " or for everyone?")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setAutoCancel(true)
                            .addAction(R.drawable.cross, name, individualPendingIntent)
                            .addAction(R.drawable.cross, "Everyone", everyonePendingIntent)
                            .build();

                // Reusing the invitation notification id means this question replaces the original
                // notification, and the cancel at the top removes it once either button is
                // pressed.
                notificationManager.notify(null, Utils.AwaazNotifications.INVITE_USER_NOTIFICATION.ordinal(), myNotification);

            }
            // Runs after every branch, so the events tracked on the invite and decline paths are
            // also sent.
            mixPanel.flush();
        }

    }

}
