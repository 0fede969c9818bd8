/*
 * Holds one public boolean, isLoggedIn, set by the constructor and writable afterwards.
 */
package com.milavio.events;

public class LoginEvent{
	
	public boolean isLoggedIn;
	
	public LoginEvent(boolean isLoggedIn)
	{
		this.isLoggedIn = isLoggedIn;
	}
}
