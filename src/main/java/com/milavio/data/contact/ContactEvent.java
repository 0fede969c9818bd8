/*
 * Holds one dated contact event. Every field is set only through setters, and none is computed
 * here, so _dayOfYear and the relative-day values hold whatever the caller stored. They default to
 * 0 or null. Contact reads its birthday values from an instance of this class.
 */
package com.milavio.data.contact;

import android.provider.ContactsContract.CommonDataKinds.Event;

import java.io.Serializable;

public class ContactEvent implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int _type;					// the database event type
	private String _typeString;			// the database event type string
	private String _date;				// the date
	private int _dayOfYear;				// the day of the year
	private String _relativeDayString;	// the relative day string
	private int _relativeDayValue;		// the relative day value
	/**
	 * Stays null until setDatabaseValue is called.
	 */
	private String _databaseValue;
	
	public ContactEvent() {
		
	}

	public String getDatabaseValue() {
		return _databaseValue;
	}
	
	public String getDate() {
		return _date;
	}
	
	public int getDayOfYear() {
		return _dayOfYear;
	}
	
	public String getRelativeDayString() {
		return _relativeDayString;
	}
	
	public int getRelativeDayValue() {
		return _relativeDayValue;
	}

	public int getType() {
		return _type;
	}
	
	public String getTypeString() {
		return _typeString;
	}
	
	/**
	 * Compares the stored type code with Android's Event.TYPE_BIRTHDAY. A type that was never set
	 * stays 0 and is tested against that constant as is.
	 */
	public boolean isBirthday() {
		return _type == Event.TYPE_BIRTHDAY;
	}
	
	public void setDatabaseValue(String databaseValue) {
		_databaseValue = databaseValue;
	}
	
	public void setDate(String date) {
		_date = date;
	}
	
	public void setDayOfYear(int dayOfYear) {
		_dayOfYear = dayOfYear;
	}
	
	public void setRelativeDayString(String relativeDayString) {
		_relativeDayString = relativeDayString;
	}
	
	public void setRelativeDayValue(int relativeDayValue) {
		_relativeDayValue = relativeDayValue;
	}
	
	public void setType(int type) {
		_type = type;
	}
	
	public void setTypeString(String typeString) {
		_typeString = typeString;
	}
	
}
