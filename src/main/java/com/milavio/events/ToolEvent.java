/*
 * Holds a public int type; the constants BACKUP, PHOTOS, DUPLICATES and CLEANUP name 0 to 3, but
 * the constructor accepts any int.
 */
package com.milavio.events;

public class ToolEvent {

	public static final int BACKUP = 0;
	public static final int PHOTOS = 1;
	public static final int DUPLICATES = 2;
	public static final int CLEANUP = 3;
	
	public int type;
	
	public ToolEvent(int type)
	{
		this.type = type;
	}
}
