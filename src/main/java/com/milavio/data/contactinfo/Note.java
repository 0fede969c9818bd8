/*
 * Holds one free-text note as an Item tagged TYPE_NOTE.
 */
package com.milavio.data.contactinfo;

public class Note extends Item {
	
	public String note;
	
	public Note(String note){
		super(TYPE_NOTE);
		this.note = note;
	}
}
