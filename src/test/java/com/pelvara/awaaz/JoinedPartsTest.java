/*
 * Runs three user-facing flows from their starting broadcast or intent on one Robolectric phone
 * prepared by TestPhone.start: the invite notification after a call to a number not on the app,
 * the rating dialog after a long call, and the SetupActivity pages that send an invite by SMS and
 * then offer a share. Background work is awaited by sleeping between main-looper idles, and
 * results are read through Robolectric shadows of notifications, dialogs and started activities.
 * awaitSms from ScreensTest confirms that an SMS went to the invited number.
 */
package com.pelvara.awaaz;

import static com.pelvara.awaaz.ScreensTest.awaitSms;
import static com.pelvara.awaaz.TestPhone.idle;
import static com.pelvara.awaaz.TestPhone.newNumber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;

import com.pelvara.awaaz.MyFragment.fragmentDescription;
import com.pelvara.awaaz.customclasses.ListViewContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The after-call invite, the voice-quality prompt and the invite pages, each run from its start. */
@RunWith(RobolectricTestRunner.class)
public class JoinedPartsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestPhone.start(app);
	}

	/**
	 * The untagged notification under the invite id (the enum's ordinal), or null; the invite and
	 * its follow-up share this id, so each replaces the last.
	 */
	private Notification inviteNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(null, Utils.AwaazNotifications.INVITE_USER_NOTIFICATION.ordinal());
	}

	/**
	 * A two-minute outgoing call to a contact not on the app, then the phone going idle, must post
	 * an invite with three actions; each action is then fired in turn.
	 */
	@Test
	public void endedCallToNonUserOffersInvite() throws Exception {
		// Never registered, so this contact is not a user.
		String number = "+" + newNumber();
		TestProviders.addContact("Carol", number);
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		call.put(CallLog.Calls.DURATION, 120);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		call.put(CallLog.Calls.CACHED_NAME, "Carol");
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idle();
		// The receiver's thread waits 3 s before it reads the call log.
		for (int i = 0; i < 150 && inviteNotification() == null; i++)
			Thread.sleep(100);
		Notification invite = inviteNotification();
		assertEquals("Invite Carol to Zip Phone.", shadowOf(invite).getContentTitle());
		assertEquals("Never", invite.actions[0].title);
		assertEquals("Not Now", invite.actions[1].title);
		assertEquals("Invite!", invite.actions[2].title);

		// Never replaces the invite with a follow-up asking to disable invitations.
		invite.actions[0].actionIntent.send();
		idle();
		assertEquals("Disable Invitations", shadowOf(inviteNotification()).getContentTitle());
		// Not Now removes whatever is posted under the invite id.
		invite.actions[1].actionIntent.send();
		idle();
		assertNull(inviteNotification());
		// The saved pending intents still fire after the notification is gone; Invite! sends the
		// SMS.
		invite.actions[2].actionIntent.send();
		idle();
		awaitSms(number);
	}

	/**
	 * With rated set to 1 and over a minute of call, ending the call shows the rating dialog;
	 * submitting it finishes the call screen.
	 */
	@Test
	public void longCallOfRatedUserAsksVoiceQuality() throws Exception {
		Utils.setPreference(app, "rated", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advances the paused main looper's clock 61 s so the call has lasted more than a minute.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		main.findViewById(R.id.button_end_call).performClick();
		// Polls up to 5 s for the dialog, idling the looper each round.
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			idle();
		}
		Dialog rate = ShadowDialog.getLatestDialog();
		((RatingBar) rate.findViewById(R.id.dialog_ratingbar)).setRating(4);
		rate.findViewById(R.id.rank_dialog_button).performClick();
		assertTrue(main.isFinishing());
	}

	/**
	 * An inviteuser action with a name and number opens SetupActivity on the SMS share page,
	 * listing that person already selected.
	 */
	@Test
	public void inviteActionRunsSharePagesToContacts() throws Exception {
		String number = "+" + newNumber();
		TestProviders.addEmail(TestProviders.addContact("Dave"), "dave@example.com");
		Intent intent = new Intent(app, SetupActivity.class).putExtra("action", "inviteuser")
				.putExtra("name", "Carol").putExtra("number", number);
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
		idle();
		// pager is a static field of SetupActivity, read without the instance.
		assertEquals(fragmentDescription.SETUP_SHARE_SMS.ordinal(), SetupActivity.pager.getCurrentItem());
		View sms = SetupActivity.pager.findViewWithTag(fragmentDescription.SETUP_SHARE_SMS);
		ListView list = (ListView) sms.findViewById(R.id.setup_share_sms_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(((ListViewContact) list.getAdapter().getItem(0)).isSelected());

		// Dave's e-mail is the store's first data row.
		sms.findViewById(R.id.setup_share_sms_textview_addrecipients).performClick();
		// The add-recipients button starts a pick for result; the reply is fed back by hand with a
		// URI for row 1 of the e-mail table.
		IntentForResult pick = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(setup).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Email.CONTENT_URI, 1)));
		// The picked contact is listed first and the invited person moves to second, so the count
		// becomes 2.
		assertEquals("dave@example.com", ((ListViewContact) list.getAdapter().getItem(0)).email);
		assertEquals(2, list.getAdapter().getCount());

		// Sending moves the pager to the next share page and sends the SMS to the invited number.
		sms.findViewById(R.id.setup_share_sms_button_send_sms).performClick();
		assertEquals(fragmentDescription.SETUP_SHARE_FACEBOOK.ordinal(), SetupActivity.pager.getCurrentItem());
		awaitSms(number);

		// Idling lets the next page's view be built before it is found by tag.
		idle();
		View facebook = SetupActivity.pager.findViewWithTag(fragmentDescription.SETUP_SHARE_FACEBOOK);
		((CheckBox) facebook.findViewById(R.id.setup_share_facebook_checkbox_facebook)).setChecked(true);
		// With the checkbox ticked, yes starts an ACTION_SEND for result; a RESULT_OK reply then
		// starts StatusActivity and finishes setup.
		facebook.findViewById(R.id.setup_share_facebook_button_yes).performClick();
		IntentForResult share = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		shadowOf(setup).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
		assertEquals(StatusActivity.class.getName(),
				shadowOf(setup).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}
}
