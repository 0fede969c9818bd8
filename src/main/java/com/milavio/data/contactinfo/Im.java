/*
 * Holds a name and its type label as an Item tagged TYPE_IM.
 */
package com.milavio.data.contactinfo;

public class Im extends Item {
	
	public String name;
	public String type;
	
	public Im(String name, String type){
		super(TYPE_IM);
		this.name = name;
		this.type = type;
	}
}
