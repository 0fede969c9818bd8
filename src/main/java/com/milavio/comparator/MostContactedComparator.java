/*
 * Orders contacts by times contacted, highest first, and falls back to a case-sensitive
 * display-name order on ties.
 */
package com.milavio.comparator;

import com.milavio.data.contact.Contact;

import java.util.Comparator;

public class MostContactedComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact contact1, Contact contact2) {
		
		if(contact1.getTimesContacted() > contact2.getTimesContacted())
			return -1;
		else if(contact1.getTimesContacted() < contact2.getTimesContacted())
			return 1;
		else
		{
			// Among ties, a null display name sorts ahead of a non-null one, and two nulls compare
			// equal.
			if(contact1.getDisplayName() == null)
				return contact2.getDisplayName() == null ? 0 : -1;
			else if(contact2.getDisplayName() == null)
				return 1;
			else
				return contact1.getDisplayName().compareTo(contact2.getDisplayName());
		}
	}
}
