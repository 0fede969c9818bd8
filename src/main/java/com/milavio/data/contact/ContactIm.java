/*
 * Serializable holder for one instant-messaging value, with its text label and int type code. The
 * constructor order is value, label, code.
 */
package com.milavio.data.contact;

import java.io.Serializable;

public class ContactIm implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int _databaseType;
	private String _type;
	private String _value;

	public ContactIm(String value, String type, int databaseType) {
		_databaseType = databaseType;
		_type = type;
		_value = value;
	}

	public int getDatabaseType() {
		return _databaseType;
	}

	public String getType() {
		return _type;
	}

	public String getValue() {
		return _value;
	}

	public void setDatabaseType(int databaseType) {
		_databaseType = databaseType;
	}

	public void setType(String type) {
		_type = type;
	}

	public void setValue(String value) {
		_value = value;
	}

}
