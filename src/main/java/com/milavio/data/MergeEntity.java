/*
 * Groups a set of contacts with the contact built from merging them and, optionally, a duplicate
 * value they share. It can also render their names as one comma-separated line.
 */
package com.milavio.data;

import com.milavio.data.contact.Contact;

import java.io.Serializable;
import java.util.ArrayList;

public class MergeEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Contact _mergedContact;
    private ArrayList<Contact> _contacts;
    private String _duplicateValue = null;

    public MergeEntity() { }

    public ArrayList<Contact> getContacts() {
        return _contacts;
    }

    /**
     * Joins display names with ", " and stops after the first name that pushes the text past 200
     * characters, so the result can run somewhat over that limit.
     */
    public String getContactsNamesString() {

        String retVal = "";
        final int maxLen = 200;

        for(Contact c : _contacts) {

            retVal += String.format("%s, ", c.getDisplayName());

            if(retVal.length() > maxLen) {
                break;
            }
        }

        if(retVal.isEmpty()) {
            retVal = null;
        }
        else {
            // Drops the trailing ", " left after the last name: "Ann, Bo, " becomes "Ann, Bo".
            // With no contacts the result is null instead.
            retVal = retVal.substring(0, retVal.length() - 2);
        }

        return retVal;
    }

    public String getDuplicateValue() {
        return _duplicateValue;
    }

    public Contact getMergedContact() {
        return _mergedContact;
    }

    /**
     * Requires setMergedContact to have been called first.
     */
    public String getTitle() {
        return _mergedContact.getDisplayName();
    }

    public void setContacts(ArrayList<Contact> contacts) {
        _contacts = contacts;
    }

    public void setDuplicateValue(String duplicateValue) {
        _duplicateValue = duplicateValue;
    }

    public void setMergedContact(Contact mergedContact) {
        _mergedContact = mergedContact;
    }
}
