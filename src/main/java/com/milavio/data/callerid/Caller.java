/*
 * Read-only value object holding a caller's number, name, spam flag and whether the server knows
 * it, stamped with its creation time and Serializable so it can be stored or passed whole.
 */
package com.milavio.data.callerid;

import java.io.Serializable;

public class Caller implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private boolean				_existsInServer;
	private String				_name;
	private String				_number;
	private boolean				_spam;
	private long				_date;
	
	public Caller(String number, String name, boolean spam, boolean existsInServer)
	{
		_number = number;
		_name = name;
		_spam = spam;
		_existsInServer = existsInServer;
		// Creation time in epoch milliseconds from the system clock, not the time of any call.
		_date = System.currentTimeMillis();
	}
	
	public long getDate()
	{
		return _date;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getNumber()
	{
		return _number;
	}
	
	public boolean isExistsInServer()
	{
		return _existsInServer;
	}
	
	public boolean isSpam()
	{
		return _spam;
	}
}
