/*
 * Drives the setup screen under Robolectric, from the launcher intent to a confirmed number,
 * against the stub server that setUp starts. requestCode walks the pager pages in order (intro,
 * phone number, confirmation) and waits for the server's code to appear in
 * MyFragment.randomSMSString. Each test then confirms by its own path: typing the code, an
 * incoming SMS that carries it, or a second code fetched by call after the SMS delay.
 * assertConfirmed checks the stored preferences, the started services and the hand-off to
 * StatusActivity.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.TestPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvara.awaaz.MyFragment.fragmentDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import services.ContactsUpdateService;

/** Setup: the launcher screen from the phone number to the confirmed number. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

	private Application app;
	/**
	 * Assigned by requestCode and read by assertConfirmed, so assertConfirmed is only meaningful
	 * after requestCode has run.
	 */
	private SetupActivity setup;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestProviders.install();
		StubServer.ensureStarted();
		TestPhone.network(app, true);
		// requestCode expects Germany (+49) preselected, and assertConfirmed expects country code
		// 49; both rely on this SIM country.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		MyFragment.alertDialog = null; // an earlier test's popup, of a window gone with that test
	}

	private static View page(fragmentDescription page) {
		// Clicks only queue the pager's page change on the main looper, so it is drained before
		// the page is looked up by its fragmentDescription tag.
		idle();
		return SetupActivity.pager.findViewWithTag(page);
	}

	private static void type(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/** Opens the launcher screen, enters a German number and has the server send a code. */
	private String requestCode() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SetupActivity.class.getName(), launch.getComponent().getClassName());
		setup = Robolectric.buildActivity(SetupActivity.class, launch).setup().get();
		page(fragmentDescription.SETUP_INTRO).findViewById(R.id.setup_intro_button_proceed).performClick();
		View phone = page(fragmentDescription.SETUP_ASK_PHONE_NUMBER);
		assertEquals("Germany (+49)", ((Spinner) phone.findViewById(R.id.spinnerCountry)).getSelectedItem());
		// The first save click has an empty number field, so it must raise the toast and not leave
		// the page.
		phone.findViewById(R.id.btn_save).performClick();
		assertEquals("A valid phone number is required.", ShadowToast.getTextOfLatestToast());
		// The national form with its leading 0 is typed; the confirmation text below expects it
		// shown as +491512345678, with the 0 dropped and +49 put in front.
		type(phone, R.id.edittextPhoneNumber, "01512345678");
		phone.findViewById(R.id.btn_save).performClick();
		View confirm = page(fragmentDescription.SETUP_CONFIRM_PHONE_NUMBER);
		assertEquals(fragmentDescription.SETUP_CONFIRM_PHONE_NUMBER.ordinal(), SetupActivity.pager.getCurrentItem());
		assertTrue(((TextView) confirm.findViewById(R.id.setup_phone_confirmation_textview_phonetext)).getText()
				.toString().startsWith("We need to confirm that +491512345678 is"));
		TestPhone.plainHttp(false); // the code comes over HTTPS
		try {
			confirm.findViewById(R.id.setup_phone_confirmation_btn_send_code).performClick();
			assertEquals(fragmentDescription.SETUP_ENTER_CODE_MANUALLY.ordinal(), SetupActivity.pager.getCurrentItem());
			// The server's code is also the token a confirmation SMS must carry.
			for (int i = 0; i < 100 && !Utils.isNumeric(MyFragment.randomSMSString); i++)
				Thread.sleep(100);
		} finally {
			// Runs in finally so that a failed assertion still restores plain HTTP for the tests
			// that follow.
			TestPhone.plainHttp(true);
		}
		// The wait above polls at most 100 times 100 ms, about 10 s, because the code arrives from
		// a background request; this assert tells a timeout apart from success.
		assertTrue(Utils.isNumeric(MyFragment.randomSMSString));
		return MyFragment.randomSMSString;
	}

	private void enterCode(String code) {
		View enter = page(fragmentDescription.SETUP_ENTER_CODE_MANUALLY);
		type(enter, R.id.setup_call_to_confirm_text_code, code);
		// The yes button checks the typed code; idle() then lets its toast, or the switch to the
		// next activity, take effect before callers assert.
		enter.findViewById(R.id.setup_call_to_confirm_button_yes).performClick();
		idle();
	}

	private void assertConfirmed() {
		assertEquals("1", Utils.getPreference(app, "phoneconfirmed"));
		assertEquals("+491512345678", Utils.getPreference(app, "phonenumber"));
		assertEquals("49", Utils.getPreference(app, "countrycode"));
		Set<String> services = new HashSet<String>();
		// Drains every started-service intent into a set, so the checks below do not depend on the
		// order the services were started in.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			services.add(i.getComponent().getClassName());
		assertTrue(services.contains(ServerUpdate.class.getName()));
		assertTrue(services.contains(ContactsUpdateService.class.getName()));
		assertEquals(StatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void typedCodeConfirmsNumber() throws Exception {
		String code = requestCode();
		// A wrong code must only raise the toast and leave the page usable, since the same page
		// then accepts the right code.
		enterCode("x" + code);
		assertEquals("Code error.", ShadowToast.getTextOfLatestToast());
		enterCode(code);
		assertConfirmed();
	}

	/** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text) from +4930123456. */
	private static byte[] smsPdu(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// UTF-16BE gives two bytes per character, so the length byte written after the header
		// counts bytes: a 10-character text gives 20.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.writeBytes(new byte[] { 0x00, 0x04, 0x0a, (byte) 0x91, (byte) 0x94, 0x03, 0x21, 0x43, 0x65, 0x00, 0x08,
				0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) body.length });
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	@Test
	public void smsCarryingTokenConfirmsByItself() throws Exception {
		String code = requestCode();
		// Delivered as the platform does it, as an ordered SMS_RECEIVED broadcast with a "pdus"
		// array, and no code is typed, so the app's receiver must confirm on its own.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("Your Zip Phone code is " + code) });
		app.sendOrderedBroadcast(sms, null);
		idle();
		assertConfirmed();
	}

	@Test
	public void smsDelayPopupGetsCodeByCall() throws Exception {
		String smsCode = requestCode();
		// Advances the main looper's clock by 61 s, so the delayed enabling of the SMS-delay link
		// fires without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		TextView delay = (TextView) page(fragmentDescription.SETUP_ENTER_CODE_MANUALLY)
				.findViewById(R.id.setup_call_to_confirm_textview_smsdelay);
		assertTrue(delay.isEnabled());
		// The call's code is read from a private static field by reflection; get(null) works
		// because the field is static.
		Field field = MyFragment.class.getDeclaredField("confirmationCode");
		field.setAccessible(true);
		String code = null;
		TestPhone.plainHttp(false); // the call's code comes over HTTPS
		try {
			delay.performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("Please wait for the call..", delay.getText().toString());
			// Waits until a code is set and differs from the SMS code, i.e. the call brought a new
			// one; at most 100 polls of 100 ms.
			for (int i = 0; i < 100 && (code == null || code.equals(smsCode)); i++) {
				Thread.sleep(100);
				code = (String) field.get(null);
			}
		} finally {
			TestPhone.plainHttp(true);
		}
		enterCode(code);
		assertConfirmed();
	}

	@Test
	public void confirmedPhoneGoesStraightToContacts() {
		// With phoneconfirmed already "1", create() alone must finish the activity and start
		// StatusActivity.
		Utils.setPreference(app, "phoneconfirmed", "1");
		// Finishing in onCreate, the activity is never resumed.
		SetupActivity skipped = Robolectric.buildActivity(SetupActivity.class).create().get();
		assertTrue(skipped.isFinishing());
		assertEquals(StatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
