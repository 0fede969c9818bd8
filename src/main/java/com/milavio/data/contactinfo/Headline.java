/*
 * Holds one headline string as an Item tagged TYPE_HEADLINE.
 */
package com.milavio.data.contactinfo;

public class Headline extends Item {
	
	public String headline;
	
	public Headline(String headline){
		super(TYPE_HEADLINE);
		this.headline = headline;
	}
}
