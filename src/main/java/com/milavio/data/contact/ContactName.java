/*
 * Holds the structured parts of a person's name. getDisplayName builds a spoken-order name from
 * the first, middle and family parts, and getFirstLetter derives an initial from that result.
 */
package com.milavio.data.contact;

import java.io.Serializable;
import java.util.Locale;

public class ContactName implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String _prefix;
	private String _firstName;
	private String _middleName;
	private String _familyName;
	private String _suffix;
	
	public ContactName(String prefix, String firstName, String middleName, String familyName, String suffix) {
		_prefix = prefix;
		_firstName = firstName;
		_middleName = middleName;
		_familyName = familyName;
		_suffix = suffix;
	}

	/**
	 * Appends the first, middle and family names in that order, skipping null or empty parts and
	 * putting one space between the kept ones. The prefix and suffix are never included. For
	 * example "Ann", null, "Lee" gives "Ann Lee". If all three parts are empty, it returns null
	 * rather than "".
	 */
	public String getDisplayName() {
		String displayName = "";
		
		if (_firstName != null && !_firstName.isEmpty()) {
			displayName += _firstName;
		}
		
		if (_middleName != null && !_middleName.isEmpty()) {
			if (!displayName.isEmpty()) {
				displayName += " ";
			}
			displayName += _middleName;
		}
		
		if (_familyName != null && !_familyName.isEmpty()) {
			if (!displayName.isEmpty()) {
				displayName += " ";
			}
			displayName += _familyName;
		}
		
		return displayName.isEmpty() ? null : displayName;
	}
	
	public String getFamilyName() {
		return _familyName;
	}
	
	/**
	 * Uppercases the first character of getDisplayName using the default locale, for example "ann
	 * lee" gives "A". Gives null when the name has no usable parts.
	 */
	public String getFirstLetter() {
		String displayName = getDisplayName();
		if (displayName == null) {
			return null;
		}
		
		return displayName.substring(0, 1).toUpperCase(Locale.getDefault());
	}
	
	public String getFirstName() {
		return _firstName;
	}

	public String getMiddleName() {
		return _middleName;
	}

	public String getPrefix() {
		return _prefix;
	}

	public String getSuffix() {
		return _suffix;
	}
	
}
