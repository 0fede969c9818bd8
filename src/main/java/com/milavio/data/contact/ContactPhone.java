/*
 * Serializable holder for one phone number, with its text label, int type code and a super-primary
 * marker. isDefault reads the marker as a boolean.
 */
package com.milavio.data.contact;

import java.io.Serializable;

public class ContactPhone implements Serializable  {
	
	private static final long serialVersionUID = 1L;

	private int _databaseType;
	private String _type;
	private String _number;
	
	private int _isSuperPrimary;
	
	public ContactPhone(String number, String type, int databaseType, int isSuperPrimary) {
		_databaseType = databaseType;
		_type = type;
		_number = number;
		_isSuperPrimary = isSuperPrimary;
	}
	
	public int getDatabaseType() {
		return _databaseType;
	}

	public String getNumber() {
		return _number;
	}

	public String getType() {
		return _type;
	}
	
	/**
	 * True only when the marker equals exactly 1. The values 0 and 2 both give false.
	 */
	public boolean isDefault() {
		return _isSuperPrimary == 1;
	}

	/**
	 * Returns the raw int marker, while isDefault gives the boolean reading of it.
	 */
	public int isSuperPrimary() {
		return _isSuperPrimary;
	}
	
	public void setDatabaseType(int databaseType) {
		_databaseType = databaseType;
	}
	
	public void setIsSuperPrimary(int isSuperPrimary) {
		_isSuperPrimary = isSuperPrimary;
	}
	
	public void setNumber(String number) {
		_number = number;
	}
	
	public void setType(String type) {
		_type = type;
	}
	
}
