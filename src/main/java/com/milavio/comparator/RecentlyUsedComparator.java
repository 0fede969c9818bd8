/*
 * Orders contacts with the most recent last-contacted time first; ties fall back to display-name
 * order.
 */
package com.milavio.comparator;

import com.milavio.data.contact.Contact;

import java.util.Comparator;

public class RecentlyUsedComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact contact1, Contact contact2) {
		// Returning -1 for the larger timestamp puts it first, e.g. 2000 sorts before 1000.
		if (contact1.getLastTimeContacted() > contact2.getLastTimeContacted())
			return -1;
		else if (contact1.getLastTimeContacted() < contact2.getLastTimeContacted())
			return 1;
		else
			return contact1.getDisplayName().compareTo(contact2.getDisplayName());
	}
}
