/*
 * Wraps one Contact with a row type chosen by the caller, so this class can serve more than one
 * FavoriteRecyclerItem type.
 */
package com.milavio.data.favorites;

import com.milavio.data.contact.Contact;

public class ContactItem extends FavoriteRecyclerItem {

    private Contact contact;

    public ContactItem(int type, Contact contact) {
        super(type);
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }
}
