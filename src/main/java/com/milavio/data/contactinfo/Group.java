/*
 * Holds a single group name as an Item tagged TYPE_GROUP.
 */
package com.milavio.data.contactinfo;

public class Group extends Item {
	
	public String name;
	
	public Group(String name){
		super(TYPE_GROUP);
		this.name = name;
	}
}
