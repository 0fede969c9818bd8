package com.milavio.data;

import com.milavio.data.contact.Contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This model is represents a "group of contacts" that need to be merged into one.
 * The model contains the contacts, and their merged form.
 *
 */
public class MergeEntitiy implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Raw list; getContactsNamesString casts its elements to Contact, so it must only ever hold
	 * Contact objects.
	 */
	private ArrayList _contacts;						// A group of contacts to be merged
	private Contact _mergedContact;						// The merged contact
	/**
	 * Stays null unless the group was found through a duplicated value.
	 */
	private String _duplicateValue					= null;	// The value that found to be duplicate

	public MergeEntitiy() {}

	/**
	 * Getter & Setter for ArrayList<Contact> _contacts
	 */
	public ArrayList getContacts() {
		return _contacts;
	}

	public void setContacts(ArrayList contacts) {
		_contacts = contacts;
	}

	/**
	 * Getter & Setter for Contact _mergedContact
	 */
	public Contact getMergedContact() {
		return _mergedContact;
	}

	public void setMergedContact(Contact mergedContact) {
		_mergedContact = mergedContact;
	}

	/**
	 * Get the merge-card title. Will be the name of the merged-contact
	 * @return Name of the merged contact, aka, merge card title
	 */
	public String getTitle() {
		// Requires a merged contact to be set first, or this throws NullPointerException.
		return _mergedContact.getDisplayName();
	}

	/**
	 * Get the sub-title of the merge card: The names of all the contacts to be merged.
	 */
	public String getContactsNamesString() {
		// Each name is appended with a trailing ", " that is trimmed off at the end.
		String names = "";
		Iterator<Contact> iter = _contacts.iterator();
		while (iter.hasNext()) {
			Contact contact = iter.next();
			names += String.format("%s, ", contact.getDisplayName());

			// For big groups of contacts, don't show all the names
			if (names.length() > 200) {
				break;
			}
		}
		
		// An empty group gives null instead of an empty string; a null list throws before reaching
		// this point.
		if (names.isEmpty())
			return null;
		else
			return names.substring(0, names.length()-2);	// Remove last comma
	}

	public String getDuplicateValue() {
		return _duplicateValue;
	}

	public void setDuplicateValue(String duplicateValue) {
		_duplicateValue = duplicateValue;
	}
}
