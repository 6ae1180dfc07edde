/*
 * Robolectric tests of three pieces. The first is DbHelper's per-status number store, which must
 * keep its rows across closing and reopening. The second is the preference listener that
 * Utils.loadPreferences installs, which must outlive a garbage collection. The third is how
 * Utils.getCleanPhoneNumber handles the country code for a German SIM.
 */
package com.pelvara.awaaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/** DbHelper's contact status store and the phone number cleaning the contacts upload rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void dbHelperStoresAndLooksUpStatus() {
		DbHelper db = new DbHelper(app);
		// Both statuses are emptied first so rows already in the store cannot affect the checks.
		db.deleteAll(Utils.ContactsStatus.ONLINE);
		db.deleteAll(Utils.ContactsStatus.OFFLINE);
		db.insertNumber("491511111111", Utils.ContactsStatus.ONLINE);
		db.insertNumber("491512222222", Utils.ContactsStatus.OFFLINE);
		db.close();

		DbHelper other = new DbHelper(app);
		assertTrue(other.checkNumber("491511111111", Utils.ContactsStatus.ONLINE));
		// A number matches only under the status it was stored with.
		assertFalse(other.checkNumber("491512222222", Utils.ContactsStatus.ONLINE));
		assertFalse(other.checkNumber("491513333333", Utils.ContactsStatus.OFFLINE));
		assertEquals(Arrays.asList("491512222222"), other.getAll(Utils.ContactsStatus.OFFLINE));
		other.removeNumber("491511111111");
		other.close();
		// db is used again after its close(), so the test expects DbHelper to reopen on use and to
		// see the removal made through other.
		assertFalse(db.checkNumber("491511111111", Utils.ContactsStatus.ONLINE));

		// Deleting one status keeps the numbers of the other.
		db.insertNumber("491514444444", Utils.ContactsStatus.ONLINE);
		db.close();
		db.deleteAll(Utils.ContactsStatus.ONLINE);
		assertFalse(db.checkNumber("491514444444", Utils.ContactsStatus.ONLINE));
		assertEquals(Arrays.asList("491512222222"), db.getAll(Utils.ContactsStatus.OFFLINE));
	}

	@Test
	public void settingChangedLaterStillReachesUtils() throws Exception {
		Utils.loadPreferences(app);
		// The listener is held only weakly by the preferences: let a collection run first.
		WeakReference<Object> probe = new WeakReference<Object>(new Object());
		// A cleared weak reference to a throwaway object shows a collection has run; there are at
		// most 50 tries of 20 ms, about one second, after which the test goes on anyway.
		for (int i = 0; i < 50 && probe.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_debug", true).commit();
		assertTrue(Utils.prefDebug);
	}

	@Test
	public void cleanPhoneNumberAddsOrKeepsCountryCode() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		// A leading 0 becomes the country code 49, while a 0049 or +49 prefix is kept as 49;
		// spaces, dashes and parentheses drop out.
		assertEquals("491512345678", Utils.getCleanPhoneNumber(app, "0151 2345-678"));
		assertEquals("491512345678", Utils.getCleanPhoneNumber(app, "0049 (151) 2345678"));
		assertEquals("491512345678", Utils.getCleanPhoneNumber(app, "+49 151 234 5678"));
	}
}
