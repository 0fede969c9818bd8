/*
 * Serializable pair of a contact id and a display name. There are no setters, so both values are
 * fixed when the object is built.
 */
package com.milavio.data.contact;

import java.io.Serializable;

public class SearchedContact implements Serializable {
	
	private long _id;
	private String _displayName;
	
	public SearchedContact(long id, String displayName) {
		this._id = id;
		this._displayName = displayName;
	}
	
	public String getDisplayName() {
		return _displayName;
	}
	
	public long getId() {
		return _id;
	}
	
}
