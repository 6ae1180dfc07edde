/*
 * Feeds a contact list made of section headers, each followed by its contacts. Items are added in
 * display order with addItem, and sort then orders the names inside each section. The two view
 * types let the list recycle a header row only as a header and a contact row only as a contact.
 * Each row keeps its views in a ViewHolder tag, and the holder's type tells the tap handler what
 * was tapped.
 */
package com.pelvara.awaaz.customclasses;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvara.awaaz.R;
import com.pelvara.awaaz.Utils;
import com.pelvara.awaaz.customclasses.ListViewContact.ContactDisplayType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Contacts list of StatusActivity: section headers, each followed by the contacts of its section.
 */
public class CustomContactsAdapter extends BaseAdapter {

    /**
     * These values are what getItemViewType returns. They must stay within 0 to getViewTypeCount()
     * - 1.
     */
    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * Holds headers and contacts in one flat list in display order. A header's position marks
     * where a section starts.
     */
    private ArrayList<ListViewContact> contacts = new ArrayList<ListViewContact>();
    private Context context;
    private LayoutInflater inflater;

    /**
     * Held as the row's tag; StatusActivity.onItemClick reads the tapped contact from it.
     */
    public static class ViewHolder {
        /**
         * Copied from the item on every bind, because recycling can move the holder from one
         * contact to another.
         */
        public ContactDisplayType type;
        public TextView nameTextView;
        public TextView phoneTextView;
        // Its tag holds the contact id.
        public ImageView iconView;
        /**
         * Only contact rows fill the phone, icon and action fields; they stay null in a header
         * row's holder.
         */
        ImageButton actionButton;
    }

    public CustomContactsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void addItem(ListViewContact contact) {
        contacts.add(contact);
    }

    /**
     * Orders the contacts of each section by name; the headers stay where they are.
     */
    public void sort() {
        // Compares the names without case, turning each name into text with String.valueOf before
        // comparing.
        Comparator<ListViewContact> byName = new Comparator<ListViewContact>() {
            public int compare(ListViewContact c1, ListViewContact c2) {
                return String.valueOf(c1.name).compareToIgnoreCase(String.valueOf(c2.name));
            }
        };

        int sectionStart = 0;
        // The loop runs one step past the end, so that the last section, which has no header after
        // it, is sorted too. Example: [H1, c, a, H2, z, b] sorts positions 1-2 when it reaches H2
        // at 3, and positions 4-5 at i = 6, giving [H1, a, c, H2, b, z].
        for (int i = 0; i <= contacts.size(); i++) {
            if (i == contacts.size() || contacts.get(i).type == ContactDisplayType.HEADER) {
                // The sub-list is a view, so sorting it reorders the main list in place. Contacts
                // before the first header form a section of their own, and two adjacent headers
                // sort an empty range.
                Collections.sort(contacts.subList(sectionStart, i), byName);
                sectionStart = i + 1;
            }
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public ListViewContact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids describe places in the list rather than particular
        // contacts.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Returns two because of the header and contact layouts. The list then passes getView only
        // a convertView of the same type, which keeps the holder cast below valid.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return contacts.get(position).type == ContactDisplayType.HEADER ? TYPE_HEADER : TYPE_CONTACT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewContact contact = contacts.get(position);
        boolean header = getItemViewType(position) == TYPE_HEADER;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            if (header) {
                convertView = inflater.inflate(R.layout.listview_contact_list_header, parent, false);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.textSeparator);
            } else {
                convertView = inflater.inflate(R.layout.listview_contact_list, parent, false);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.contact_name);
                holder.phoneTextView = (TextView) convertView.findViewById(R.id.contact_number);
                holder.iconView = (ImageView) convertView.findViewById(R.id.contact_image);
                holder.actionButton = (ImageButton) convertView.findViewById(R.id.contact_imagebutton);
            }
            convertView.setTag(holder);
        } else {
            // The row came from a row of the same type, so its holder already has the right views
            // filled in.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.type = contact.type;
        holder.nameTextView.setText(contact.name);

        if (!header) {
            holder.phoneTextView.setText(contact.phoneNumber);
            holder.iconView.setTag(contact.id);

            // An item with no id skips the photo lookup. Either a missing id or no photo gives the
            // default avatar.
            Uri photoUri = contact.id != null ? Utils.getPhotoUri(context, contact.id) : null;
            if (photoUri != null) {
                holder.iconView.setImageURI(photoUri);
            } else {
                holder.iconView.setImageResource(R.drawable.default_avatar);
            }

            // ONLINE contacts show the call icon; every other contact type shows the invite icon.
            if (contact.type == ContactDisplayType.ONLINE) {
                holder.actionButton.setImageResource(R.drawable.zipphone_onlinescreen_call);
            } else {
                holder.actionButton.setImageResource(R.drawable.zipphone_onlinescreen_invite);
            }
        }

        return convertView;
    }
}
