/*
 * Shows a checkable list of suggested contacts that arrive in the launching intent, and sends an
 * SMS invitation to the checked ones from the share menu item. A second button turns future
 * suggestions off by storing a preference. The list shown by AdapterContact and the list read in
 * onOptionsItemSelected are the same objects. As a result, check box changes made in the list are
 * exactly what the share action filters on.
 */
package com.pelvara.awaaz.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvara.awaaz.R;
import com.pelvara.awaaz.Utils;
import com.pelvara.awaaz.customclasses.AdapterContact;
import com.pelvara.awaaz.customclasses.ListViewContact;

import java.util.ArrayList;

/**
 * Opened from the invitation suggestion notification: the suggested contacts, checked, to invite
 * by SMS; or suggestions turned off.
 */
public class InvitationsActivity extends Activity {
	/**
	 * Received in onCreate and handed to the adapter without copying. The adapter's check boxes
	 * set the selected flags on these same objects.
	 */
	private ArrayList<ListViewContact> contacts;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitations);

		// The unchecked cast is why the method suppresses warnings; the extra must hold an
		// ArrayList of ListViewContact.
		contacts = (ArrayList<ListViewContact>) getIntent().getSerializableExtra("contacts");

		ListView lv = (ListView) findViewById(R.id.invitations_listview);
		lv.setAdapter(new AdapterContact(this, 0, contacts));

		Button buttonDisable = (Button) findViewById(R.id.invitations_disable);
		buttonDisable.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(InvitationsActivity.this);
				SharedPreferences.Editor editor = sharedPref.edit();
				// The flag is written under the key "pref_disable_invites" in the default shared
				// preferences. commit writes it synchronously, so it is stored before finish
				// closes the screen.
				editor.putBoolean("pref_disable_invites", true);
				editor.commit();
				Toast.makeText(getApplicationContext(), "All invitations disabled.", Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.invitations, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than share goes to the framework's default handling.
		if (item.getItemId() != R.id.action_share)
			return super.onOptionsItemSelected(item);

		ArrayList<ListViewContact> selectedContacts = new ArrayList<ListViewContact>();
		// Only the contacts whose check boxes are still checked are invited. If none are checked,
		// the list passed on is empty.
		for (ListViewContact contact : contacts) {
			if (contact.isSelected())
				selectedContacts.add(contact);
		}

		Utils.sendInvitationSMS(getApplicationContext(), null, selectedContacts);
		Toast.makeText(getApplicationContext(), "Invitations sent.", Toast.LENGTH_SHORT).show();
		// The screen closes after sending and returns true to mark the menu event as handled.
		finish();
		return true;
	}
}
