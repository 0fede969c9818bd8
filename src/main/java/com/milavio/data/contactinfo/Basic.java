/*
 * Holds a display name and an organization as an Item tagged TYPE_BASIC.
 */
package com.milavio.data.contactinfo;

public class Basic extends Item {
	
	public String displayName;
	public String organization;
	
	public Basic(String displayName,String organization){
		super(TYPE_BASIC);
		this.displayName = displayName;
		this.organization = organization;
	}
}
