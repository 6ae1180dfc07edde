/*
 * Holds one contact row (name, number, email, display type, call total and a selected flag) and is
 * serializable so lists of it can travel in intent extras. Two instances are equal whenever their
 * phone numbers match, which lets hash maps merge entries for the same number.
 */
package com.pelvara.awaaz.customclasses;

import java.io.Serializable;

public class ListViewContact implements Serializable {

    private static final long serialVersionUID = 1698037882165251484L;

    public String name;
    public String phoneNumber;
    public String email;
    public ContactDisplayType type;
    public String id = null;
    public int callDuration;
    /**
     * Kept private behind accessors; the suggestion flow sets it to true for every contact it
     * suggests.
     */
    private boolean selected;


    public ListViewContact(String name, String phoneNumber, String email, ContactDisplayType type) {
        super();
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int hashCode() {
        // Hash and equality both use only phoneNumber, keeping them consistent so HashMap lookups
        // find the same number regardless of name.
        return phoneNumber.hashCode();
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {

        if (o instanceof ListViewContact) {
            ListViewContact contact = (ListViewContact) o;
            return phoneNumber.equals(contact.phoneNumber);
        }

        return false;
    }

    @SuppressWarnings("UnusedDeclaration")
    public enum ContactDisplayType {
        ONLINE
    ,
        OFFLINE
    ,
        SUGGESTED
    ,
        ALL
    ,
        HEADER,
        MULTIPLE_SELECTION
    }

}
