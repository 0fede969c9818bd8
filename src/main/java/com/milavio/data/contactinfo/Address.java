/*
 * Holds one address string and its type label as an Item tagged TYPE_ADDRESS.
 */
package com.milavio.data.contactinfo;

public class Address extends Item {
	
	public String type;
	public String address;
	
	public Address(String address, String type){
		super(TYPE_ADDRESS);
		this.address = address;
		this.type = type;
	}
	
}
