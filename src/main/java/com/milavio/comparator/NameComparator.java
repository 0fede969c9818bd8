package com.milavio.comparator;

import com.milavio.data.contact.Contact;

import java.util.Comparator;

public class NameComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact contact1, Contact contact2) {

        // A null contact or null display name sorts ahead of a named contact, and two of them compare
        // equal. The remaining names compare ignoring case.
        if(contact1 == null || contact1.getDisplayName() == null)
            return (contact2 == null || contact2.getDisplayName() == null) ? 0 : -1;
        else if(contact2 == null || contact2.getDisplayName() == null)
            return 1;
        else
            return contact1.getDisplayName().compareToIgnoreCase(contact2.getDisplayName());
    }
}
