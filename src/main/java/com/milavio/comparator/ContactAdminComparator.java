/*
 * Sorts contacts with admins ahead of non-admins. When both are admins or neither is, display
 * names decide, ignoring case, so "bob" sorts before "Carl".
 */
package com.milavio.comparator;

import com.milavio.data.contact.Contact;

import java.util.Comparator;

public class ContactAdminComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact c1, Contact c2) {

        if(c1.isContactAdmin() && !c2.isContactAdmin())
            return -1;
        else if(c2.isContactAdmin() && !c1.isContactAdmin())
            return 1;
        else
            return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
    }
}
