/*
 * Holds a phone number, its type label and a primary flag, tagged TYPE_PHONE.
 */
package com.milavio.data.contactinfo;

public class Phone extends Item {
	
	public String type;
	public String number;
	public boolean primary;
	
	public Phone(String number, String type, boolean primary){
		super(TYPE_PHONE);
		this.number = number;
		this.type = type;
		this.primary = primary;
	}
}
