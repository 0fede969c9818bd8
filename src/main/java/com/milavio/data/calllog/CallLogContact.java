/*
 * Mutable, Serializable holder for one contact shown with call logs: id, name, number, phone type,
 * a contact count and a photo flag. The count and photo flag are set only by the constructor,
 * while the other four fields also have setters.
 */
package com.milavio.data.calllog;

import java.io.Serializable;

public class CallLogContact implements Serializable
{
	private long	_id;
	private String	_name;
	private String	_number;
	private String	_phoneType;
	private int		_timesContacted;
	private boolean	_hasPhoto;
	
	/**
	 * Stores each argument as given, with no null or range checks.
	 */
	public CallLogContact(long id, String name, String number, String phoneType, int timesContacted, boolean hasPhoto)
	{
		_id = id;
		_name = name;
		_number = number;
		_phoneType = phoneType;
		_timesContacted = timesContacted;
		_hasPhoto = hasPhoto;
	}
	
	public long getId()
	{
		return _id;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getNumber()
	{
		return _number;
	}
	
	public String getPhoneType()
	{
		return _phoneType;
	}
	
	public int get_timesContacted()
	{
		return _timesContacted;
	}
	
	public boolean hasPhoto()
	{
		return _hasPhoto;
	}
	
	public void setId(long id)
	{
		this._id = id;
	}
	
	public void setName(String name)
	{
		this._name = name;
	}
	
	public void setNumber(String number)
	{
		this._number = number;
	}
	
	public void setPhoneType(String phoneType)
	{
		this._phoneType = phoneType;
	}
}
