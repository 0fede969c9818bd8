/*
 * Serializable holder for one postal address, with a text label in _type and an int type code in
 * _databaseType. The constructor takes the address first, then the label, then the code.
 */
package com.milavio.data.contact;

import java.io.Serializable;

public class ContactAddress implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int _databaseType;
	private String _type;
	private String _address;

	public ContactAddress(String address, String type, int databaseType) {
		_databaseType = databaseType;
		_type = type;
		_address = address;
	}

	public String getAddress() {
		return _address;
	}

	public int getDatabaseType() {
		return _databaseType;
	}

	public String getType() {
		return _type;
	}

	public void setAddress(String address) {
		_address = address;
	}

	public void setDatabaseType(int databaseType) {
		_databaseType = databaseType;
	}

	public void setType(String type) {
		_type = type;
	}

}
