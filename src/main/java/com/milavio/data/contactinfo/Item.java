/*
 * Serializable base for contact-detail entries: each subclass constructor passes one TYPE_
 * constant, which is kept in itemType next to an isAddedValue flag.
 */
package com.milavio.data.contactinfo;

import java.io.Serializable;

public class Item implements Serializable{

	private static final long serialVersionUID = 1L;

	public final static int TYPE_BASIC = 0,
							TYPE_PHONE = 1,
							TYPE_EMAIL = 2,
							TYPE_ADDRESS = 3,
							TYPE_EVENT = 4,
							TYPE_WEBSITE = 5,
							TYPE_IM = 6,
							TYPE_GROUP = 7,
							TYPE_NOTE = 8,
							TYPE_HEADLINE = 9,
							TYPE_DIVIDER = 10,
							TYPE_BLOCK_CALLER = 11;

	public int itemType;
	/**
	 * Always false right after construction; the constructor never sets it otherwise.
	 */
	public boolean isAddedValue;
	
	public Item(int itemType){
		this.itemType = itemType;
		this.isAddedValue = false;
	}
}
