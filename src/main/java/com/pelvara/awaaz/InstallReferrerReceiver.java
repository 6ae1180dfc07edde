/*
 * Logs the install referrer string delivered in the broadcast's "referrer" extra.
 */
package com.pelvara.awaaz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    // The value is only logged here; nothing stores or forwards it.
	    String referrerString = intent.getExtras().getString("referrer");
	    
	    // referrerString will equal the referrer string from your link
	    Log.d("Zip Phone", "Referrer is: " + referrerString);
	}
}
