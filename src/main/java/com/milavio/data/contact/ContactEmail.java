/*
 * Serializable holder for one email address, with its text label in _type and an int type code in
 * _databaseType. All three values are set by the constructor and can be replaced by setters.
 */
package com.milavio.data.contact;

import java.io.Serializable;

public class ContactEmail implements Serializable  {
	
	private static final long serialVersionUID = 1L;

	private int _databaseType;
	private String _type;
	private String _emailAddress;
	
	public ContactEmail(String emailAddress, String type, int databaseType) {
		_databaseType = databaseType;
		_type = type;
		_emailAddress = emailAddress;
	}
	
	public int getDatabaseType() {
		return _databaseType;
	}
	
	public String getEmailAddress() {
		return _emailAddress;
	}
	
	public String getType() {
		return _type;
	}

	public void setDatabaseType(int databaseType) {
		_databaseType = databaseType;
	}

	public void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
	}
	
	public void setType(String type) {
		_type = type;
	}
	
}
