/*
 * Intercepts outgoing calls. When the dialled number is stored as online and is not on the ignore
 * list, it cancels the normal call and places it through the app instead. A static bypass flag
 * gathers the reasons to leave a call alone and is cleared after every outgoing-call broadcast, so
 * the next call starts fresh. On Wi-Fi the call goes straight to Utils.callFromZP; otherwise the
 * OutgoingOn3G activity is opened with the number.
 */
package com.pelvara.awaaz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelvara.awaaz.activities.OutgoingOn3G;

public class DialerReceiver extends BroadcastReceiver
{
    static boolean bypass = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

            // Service codes and short numbers stay with the normal dialer: "*100#" starts with a
            // star and "1234" has only four characters, so both set bypass.
            if ((phoneNumber == null) || phoneNumber.isEmpty() || phoneNumber.startsWith("*") || phoneNumber.startsWith("#") || (phoneNumber.length() < 5))
            {
                bypass = true;
            }

            boolean isWifi = false;

            if (bypass == false)
            {
                Utils.loadPreferences(context);
                isWifi = Utils.isWifiConnected(context);

                if (Utils.prefOutgoingEnabled == false)
                {
                    Toast.makeText(context, "Zip Phone disabled in preferences", Toast.LENGTH_SHORT).show();
                    bypass = true;
                }
            }

            // A call is only taken over when Wi-Fi is up or Utils.canMakeCellularDataCall reports
            // true.
            if ((bypass == false) && (Utils.canMakeCellularDataCall(context, false) || isWifi))
            {
                phoneNumber = Utils.getCleanPhoneNumber(context, phoneNumber);

                DbHelper db = new DbHelper(context);
                boolean userOnline = db.checkNumber(phoneNumber, Utils.ContactsStatus.ONLINE);

                if (userOnline)
                {
                    //numbers in the ignore list go through the normal dialer
                    String ignoreContact = Utils.getPreference(context, "ignore_+" + phoneNumber);

                    if ((ignoreContact == null) || ignoreContact.equals("0"))
                    {
                        // Setting the result data to null cancels the call in the system dialer,
                        // because this outgoing-call broadcast is ordered.
                        setResultData(null);

                        if (isWifi == false)
                        {
                            Intent i = new Intent(context, OutgoingOn3G.class);
                            i.putExtra("phonenumber", phoneNumber);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(i);
                        }
                        else
                        {
                            //wifi, so go ahead make the call
                            Utils.callFromZP(context, phoneNumber);
                        }
                    }
                }
            }

            //irrespective of whether data connection was available or
            //not, reset bypass to false to be ready to catch next
            //outgoing call
            bypass = false;
        }
    }
}
