/*
 * Keeps at most one partial wake lock in a static field so the CPU stays awake. acquire always
 * releases any earlier lock first, release logs and swallows runtime exceptions and then clears
 * the field, and getStatus reports whether the field holds a lock object.
 */
package com.pelvara.awaaz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class WakeLocker {
	 private static PowerManager.WakeLock wakeLock;

		@SuppressLint("Wakelock")
		public static void acquire(Context ctx) {
		    release();
	       PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
	       wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wakelock");
	       wakeLock.acquire();
		}
		
		public static void release() {
	       if (wakeLock != null && wakeLock.isHeld()) {
	    	   try {
	    		   wakeLock.release();
	    	   }
	    	   catch(RuntimeException ex) {
	    		   Log.d("Zip Phone", "Wakelock release exception: "+ex.toString());
	    	   }
	    	   
		       
	       }
	       
           // The field is cleared even when the lock was no longer held or release threw.
           wakeLock = null;
		}
	
		public static boolean getStatus() {
			if(wakeLock != null)
				return true;
			else
				return false;
		}


}
