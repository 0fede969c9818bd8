package com.milavio.data;

import com.milavio.data.contact.Contact;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds one favorites list row: a type that is SECTION or GRID, a section title id, a list of
 * contacts and a single contact.
 */
public class FavoriteListItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int SECTION = 0;
    public static final int GRID = 1;

    private int _type;
    private int _sectionTitleId;
    private ArrayList<Contact> _contacts;
    private Contact _singleContact;

    /**
     * Only the type is set here; the title id stays 0 and the contacts and single contact stay
     * null until their setters are called.
     */
    public FavoriteListItem(int type) {
        _type = type;
    }

    public ArrayList<Contact> getContacts() {
        return _contacts;
    }

    public int getSectionTitleId() {
        return _sectionTitleId;
    }

    public Contact getSingleContact() {
        return _singleContact;
    }

    public int getType() {
        return _type;
    }

    public void setContacts(ArrayList<Contact> mContacts) {
        this._contacts = mContacts;
    }

    public void setSectionTitleId(int sectionTitleId) {
        this._sectionTitleId = sectionTitleId;
    }

    public void setSingleContact(Contact contact) {
        this._singleContact = contact;
    }
}
