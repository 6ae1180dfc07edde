/*
 * Decides when to suggest people to invite, picks them from recent call history, and shows a
 * notification listing them. run() reads a stored run count and last-run time from preferences.
 * When enough time has passed it calls getContacts(), which totals call time per number.
 * removeZPContacts() then asks the server, on a background thread, which of those numbers to
 * suggest, and showNotification() posts the result. The singleton's runCount is shared along this
 * whole path: run() sets it, the delay lookup reads it, and showNotification() advances and saves
 * it only after a notification is actually shown.
 */
package com.pelvara.awaaz.customclasses;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvara.awaaz.R;
import com.pelvara.awaaz.Utils;
import com.pelvara.awaaz.activities.InvitationsActivity;
import com.pelvara.awaaz.analytics.MixPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InvitationSuggestor {

    /**
     * Delays in milliseconds: 60000 ms is a minute, times 60 times 24 is a day, so FIRST_DELAY is
     * 2 days (172,800,000). Even the 7-day value (604,800,000) fits in an int.
     */
    static final int FIRST_DELAY = 60000 * 60 * 24 * 2;
    static final int SECOND_DELAY = 60000 * 60 * 24 * 5;
    static final int THIRD_DELAY = 60000 * 60 * 24 * 7;

    /**
     * Replaced on every getInstance call; run() and the later server callback use whichever
     * context was passed last.
     */
    private static Context context;

    private static InvitationSuggestor singleton = new InvitationSuggestor();

    /**
     * Loaded from preferences in run() before getContacts() uses it, so the delay lookup and the
     * call-log window both depend on that ordering.
     */
    private int runCount;

    /*
     * A private Constructor prevents any other
     * class from instantiating.
     */
    private InvitationSuggestor() {
    }

    /* Static 'instance' method */
    public static InvitationSuggestor getInstance(Context c) {
        context = c;
        return singleton;
    }

    public void run() {

        Utils.loadPreferences(context);

        if (Utils.prefDisableInvites) {
            return;
        }

        runCount = 0;
        String countString = Utils.getPreference(context, "ISCount");

        // On the very first call only count 1 and the current time are stored; no suggestion is
        // made, so the first one waits at least FIRST_DELAY.
        if (countString != null) {

            String timeString = Utils.getPreference(context, "ISLastTime");

            // A count without a stored time leaves both preferences untouched and returns, so
            // every later run ends here too.
            if (timeString == null) { // Error
                Log.e("Zip Phone", "IS ran but no time?");
                return;
            }

            runCount = Integer.parseInt(countString);

            long lastRun = Long.parseLong(timeString);
            long currentTime = System.currentTimeMillis();

            long timeSinceLastRun = (currentTime - lastRun);
            Log.d("Zip Phone", "Time since last invitations suggestion: " + timeSinceLastRun);

            // Counts 1 to 3 each need their own delay; once the count reaches 4, suggestions stop
            // for good.
            if (runCount < 4) {
                if (timeSinceLastRun >= getMinimumDelaySinceLastRun()) {
                    getContacts();
                }
            }

        } else {

            Utils.setPreference(context, "ISCount", "1");
            Utils.setPreference(context, "ISLastTime", String.valueOf(System.currentTimeMillis()));
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private long getMinimumDelaySinceLastRun() {

        // Any count other than 1, 2 or 3 gives 0.
        long returnVal = 0;

        if (runCount == 3) {
            returnVal = THIRD_DELAY;
        }
        if (runCount == 2) {
            returnVal = SECOND_DELAY;
        }
        if (runCount == 1) {
            returnVal = FIRST_DELAY;
        }

        return returnVal;
    }

    private void getContacts() {

        String[] strFields = {
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DURATION,
                CallLog.Calls._ID};

        String mSelectionClause = CallLog.Calls.DATE + " >= ?";
        // The call-log window equals the current delay; for example, count 2 looks only at calls
        // from the last 5 days.
        String[] mSelectionArgs = {String.valueOf(System.currentTimeMillis() - getMinimumDelaySinceLastRun())};

        Cursor mCallCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                strFields,
                mSelectionClause,
                mSelectionArgs,
                null);

        // Keys compare by phone number only, so repeated calls to one number merge into one entry,
        // which keeps the name seen first.
        HashMap<ListViewContact, Integer> contacts = new HashMap<>(); // contact, total call duration

        while (mCallCursor.moveToNext()) {

            String phonenumber = mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.NUMBER));
            String name = mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));

            // Calls with no cached name, meaning numbers not saved as contacts, are never
            // suggested.
            if ((name == null) || (name.isEmpty())) {
                continue;
            }

            int duration = Integer.parseInt(mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.DURATION)));

            ListViewContact contact = new ListViewContact(name, phonenumber, null, null);

            if (contacts.containsKey(contact)) {
                // Example: calls of 30 s and 90 s to the same number give a total of 120.
                contacts.put(contact, (contacts.get(contact) + duration));
            } else {
                contacts.put(contact, duration);
            }
        }

        mCallCursor.close();

        // The iteration order of this map fixes the order of sortedContacts, and therefore the
        // indices that the server reply refers to.
        Map<ListViewContact, Integer> map = MapUtil.sortByValue(contacts);

        if (map.size() > 0) {
            Set<ListViewContact> setOfKeys = map.keySet();
            Iterator<ListViewContact> iterator = setOfKeys.iterator();

            ArrayList<ListViewContact> sortedContacts = new ArrayList<>();

            while (iterator.hasNext()) {
                ListViewContact contact = iterator.next();
                Integer value = map.get(contact);
                // The total is copied into the contact so it travels with it into the notification
                // extra.
                contact.callDuration = value;
                sortedContacts.add(contact);
            }

            // If no named calls were found, nothing is shown and the count is not advanced, so the
            // next run tries again with the same delay.
            removeZPContacts(sortedContacts);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private void dumpMap(Map<ListViewContact, Integer> map) {
        Set<ListViewContact> setOfKeys = map.keySet();
        Iterator iterator = setOfKeys.iterator();

        while (iterator.hasNext()) {
            ListViewContact key = (ListViewContact) iterator.next();
            Integer value = map.get(key);
        }
    }

    private void removeZPContacts(final ArrayList<ListViewContact> contacts) {

        final ArrayList<ListViewContact> nonZPContacts = new ArrayList<ListViewContact>();

        String allPhoneNumbers = "";

        for (ListViewContact contact : contacts) {
            // Cleaned numbers are joined in list order, as in "A|B|C"; that position is what the
            // server's answer indexes into.
            allPhoneNumbers = allPhoneNumbers + Utils.getCleanPhoneNumber(context, contact.phoneNumber) + "|";
        }

        if (allPhoneNumbers.length() > 0) {
            // Every number appends a '|', so a non-empty string always ends with one that must be
            // dropped.
            if (allPhoneNumbers.charAt(allPhoneNumbers.length() - 1) == '|') {
                allPhoneNumbers = allPhoneNumbers.substring(0, allPhoneNumbers.length() - 1);
            }
        }

        final String queryParameter = allPhoneNumbers;

        AsyncTask<Void, Void, Void> WSTask = new AsyncTask<Void, Void, Void>() {

            String phoneNumbersToInvite;

            @Override
            protected Void doInBackground(Void... params) {
                // The network read runs off the main thread; the reply is kept in a field for
                // onPostExecute, which runs on the main thread.
                phoneNumbersToInvite = Utils.readURL("https://app-server.example/checkCurrentUsers.php?phonenumbers=" + queryParameter, 10);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // A negative numeric reply means an error. Otherwise the reply is split on '|'
                // into list indices: "0|2" with three contacts suggests the first and third.
                if (Utils.isNumeric(phoneNumbersToInvite) && (Integer.parseInt(phoneNumbersToInvite) < 0)) {
                    // Server reported an error; nothing to suggest
                } else {
                    String[] brokenNumbers = phoneNumbersToInvite.split("\\|");

                    for (String brokenNumber : brokenNumbers) {
                        if (contacts.size() > 0) {
                            if ((!brokenNumber.isEmpty()) && (Utils.isNumeric(brokenNumber))) {
                                int index = parseIndex(brokenNumber);
                                // Pieces that are out of range or too large to parse are skipped
                                // rather than failing the whole reply.
                                if ((index >= 0) && (index < contacts.size())) {
                                    ListViewContact contact = contacts.get(index);
                                    contact.setSelected(true);
                                    contact.type = ListViewContact.ContactDisplayType.SUGGESTED;
                                    nonZPContacts.add(contact);
                                }
                            }
                        }
                    }
                }

                // Called even after an error reply; showNotification returns early when the list
                // is empty.
                showNotification(nonZPContacts);
            }
        };

        WSTask.execute(null, null, null);
    }

    /**
     * Gives -1 for numeric text that does not fit an int, which the caller's range check rejects.
     */
    private static int parseIndex(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void showNotification(ArrayList<ListViewContact> nonZPContacts) {

        // With nothing to suggest, the count and time stay as they are.
        if (nonZPContacts.size() == 0) {
            Log.d("Zip Phone", "Unable to find contacts to suggest");
            return;
        }

        Intent myIntent = new Intent(context, InvitationsActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The list goes in as a Serializable extra, which works because ArrayList and
        // ListViewContact are both serializable.
        myIntent.putExtra("contacts", nonZPContacts);
        // FLAG_UPDATE_CURRENT swaps in the new extras if a matching pending intent exists, so
        // tapping always opens the latest list.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification myNotification = new NotificationCompat.Builder(context)
                .setContentTitle("Talk for free!")
                .setContentText("We have made a short list of contacts that you should invite to Zip Phone. Tap here for more info.")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed notification id means a newer suggestion replaces an older one instead of
        // stacking.
        notificationManager.notify(null, Utils.AwaazNotifications.INVITE_USER_NOTIFICATION.ordinal(), myNotification);


        MixPanel mixpanel = new MixPanel(context);
        mixpanel.track("invitation_notification", runCount);
        mixpanel.flush();

        // This is the only place the count advances. The saved time makes the next delay count
        // from the last shown suggestion.
        runCount++;
        Utils.setPreference(context, "ISCount", String.valueOf(runCount));
        Utils.setPreference(context, "ISLastTime", String.valueOf(System.currentTimeMillis()));
    }
}
