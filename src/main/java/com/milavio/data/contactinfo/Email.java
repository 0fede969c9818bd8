/*
 * Holds one email address and its type label as an Item tagged TYPE_EMAIL.
 */
package com.milavio.data.contactinfo;

public class Email extends Item {
	
	public String type;
	public String address;
	
	public Email(String address, String type){
		super(TYPE_EMAIL);
		this.address = address;
		this.type = type;
	}
}
