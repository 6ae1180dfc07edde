/*
 * Adapts a list of contacts to rows with a check box, a name, a number and an email. Checking a
 * box writes straight back to that contact's selected flag. The caller, such as the invitations
 * screen, can therefore read the choice from its own list without asking the adapter.
 */
package com.pelvara.awaaz.customclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvara.awaaz.R;

import java.util.ArrayList;

/**
 * Contacts with a check box each; the check box is the contact's selected flag.
 */
public class AdapterContact extends ArrayAdapter<ListViewContact> {

    private LayoutInflater inflater;

    /**
     * A single listener is shared by every row. It finds the contact through the check box's tag
     * and does not capture a position, so it stays correct after rows are recycled.
     */
    private final View.OnClickListener checkBoxListener = new View.OnClickListener() {
        public void onClick(View v) {
            ((ListViewContact) v.getTag()).setSelected(((CheckBox) v).isChecked());
        }
    };

    public AdapterContact(Context context, int textViewResourceId, ArrayList<ListViewContact> contacts) {
        // getView always inflates its own layout, so the resource id given here does not choose
        // the row's look.
        super(context, textViewResourceId, contacts);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every field below is rewritten so that no value from
        // an earlier contact remains.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.setup_share_sms_listview, parent, false);
        }

        ListViewContact contact = getItem(position);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.setup_share_sms_listview_checkbox);
        // The row may be recycled, so the check box reads the contact it shows at click time.
        checkBox.setTag(contact);
        // The check box is set from the model on every bind, because a recycled row still shows
        // the previous contact's state.
        checkBox.setChecked(contact.isSelected());
        checkBox.setOnClickListener(checkBoxListener);

        ((TextView) convertView.findViewById(R.id.setup_share_sms_listview_name)).setText(contact.name);
        ((TextView) convertView.findViewById(R.id.setup_share_sms_listview_number)).setText(contact.phoneNumber);
        ((TextView) convertView.findViewById(R.id.setup_share_sms_listview_email)).setText(contact.email);

        return convertView;
    }
}
