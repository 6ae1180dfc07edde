/*
 * On any received broadcast, turns server updates on through Utils.toggleServerUpdates, using the
 * given context.
 */
package com.pelvara.awaaz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.toggleServerUpdates(context, true);
	}
}
