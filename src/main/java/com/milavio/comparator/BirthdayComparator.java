/*
 * Orders contacts by ascending birthday day of year, so a contact on day 40 sorts before one on
 * day 41.
 */
package com.milavio.comparator;

import com.milavio.data.contact.Contact;

import java.util.Comparator;

public class BirthdayComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact contact1, Contact contact2) {
		// When the days are equal, the order falls back to case-sensitive display-name order.
		if (contact1.getBirthdayDayOfYear() > contact2.getBirthdayDayOfYear())
			return 1;
		else if (contact1.getBirthdayDayOfYear() < contact2.getBirthdayDayOfYear())
			return -1;
		else
			return contact1.getDisplayName().compareTo(contact2.getDisplayName());
	}
}
