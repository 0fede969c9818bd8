/*
 * Wraps a contact as a list row tagged ITEM or SECTION, and the type is fixed at construction.
 */
package com.milavio.data.contact;

public class ContactListItem {

	// either "item" or "section"
	public static final int ITEM 	= 0;
	public static final int SECTION = 1;

	private int type;
	private Contact contact;

	public ContactListItem(int type) {
		this.type = type;
	}

	public int getType() { return type; }

	public Contact getContact() { return contact; }

	public void setContact(Contact contact) { this.contact = contact; }

	/**
	 * A type other than 0 or 1 makes both isSection and isItem return false.
	 */
	public boolean isSection() {
		return type == SECTION;
	}

	public boolean isItem() {
		return type == ITEM;
	}
}
