/*
 * Holds one date string and its type label, tagged TYPE_EVENT.
 */
package com.milavio.data.contactinfo;

public class Event extends Item{
	
	public String type;
	public String date;
	
	public Event(String date, String type){
		super(TYPE_EVENT);
		this.date = date;
		this.type = type;
	}
}
