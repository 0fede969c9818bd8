/*
 * Shared state for one filter-result entry: a name, a list of contact ids, a comma-joined string
 * of contact names, a preview contact id and a photo flag. Subclasses build their title and
 * subtitle from this state.
 */
package com.milavio.data.filterresult;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class FilterResult implements Serializable{

	protected String _name;
	protected ArrayList<Long> _contactsIds;
	protected String _contactsNames;
	protected long _previewContactId = 0;
	protected boolean _hasPhoto = false;
	
	
	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	public ArrayList<Long> getContactsIds()
	{
		return _contactsIds;
	}
	
	public void setContactsIds(ArrayList<Long> contactsIds)
	{
		_contactsIds = contactsIds;
	}

	/**
	 * The length is checked before appending, so the text can pass 100 characters: at 98
	 * characters, adding "Bob" gives 103, and every later name is dropped.
	 */
	public void appendContactName(String name)
	{
		if (_contactsNames == null)
			_contactsNames = name;
		else if (_contactsNames.length() < 100)
			_contactsNames += ", " + name;
	}
	
	public long getPreviewContactId() {
		return _previewContactId;
	}

	public void setPreviewContactId(long contactId) {
		this._previewContactId = contactId;
	}

	public boolean hasPhoto() {
		return _hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this._hasPhoto = hasPhoto;
	}
	
	public abstract String getTitle();
	public abstract String getSubtitle();
}
