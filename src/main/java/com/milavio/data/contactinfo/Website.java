/*
 * Holds one URL string as an Item tagged TYPE_WEBSITE.
 */
package com.milavio.data.contactinfo;

public class Website extends Item {
	
	public String url;
	
	public Website(String url){
		super(TYPE_WEBSITE);
		this.url = url;
	}
}
