/*
 * Mutable, Serializable bean for one call-log entry, filled field by field through setters. It has
 * no value-taking constructor, so any field never set keeps its Java default of false, 0 or null.
 * It records when and how long the call was, its direction code, the contact it matched and
 * whether it was blocked, and GroupedCallLogs collects these entries through addCallLog.
 */
package com.milavio.data.calllog;

import java.io.Serializable;

public class CallLogData implements Serializable
{
	/**
	 * Fixed serialization version, so changing the fields without changing it can break reading
	 * instances serialized earlier.
	 */
	private static final long	serialVersionUID	= 1L;
	
	private boolean				_blocked;
	private long				_callDate;
	private long				_callDuration;
	private long				_contactId;
	private String				_contactName;
	private int					_directionCode;
	private boolean				_hasPhoto;
	/**
	 * The entry id is kept as a String, unlike the numeric contact id.
	 */
	private String				_id;
	private String				_phoneNumber;
	private String				_phoneType;
	
	public long getCallDate()
	{
		return _callDate;
	}
	
	public long getCallDuration()
	{
		return _callDuration;
	}
	
	public long getContactId()
	{
		return _contactId;
	}
	
	public String getContactName()
	{
		return _contactName;
	}
	
	public int getDirectionCode()
	{
		return _directionCode;
	}
	
	public String getId()
	{
		return _id;
	}
	
	public String getPhoneNumber()
	{
		return _phoneNumber;
	}
	
	public String getPhoneType()
	{
		return _phoneType;
	}
	
	public boolean hasPhoto()
	{
		return _hasPhoto;
	}
	
	public boolean isBlocked()
	{
		return _blocked;
	}
	
	public void setBlocked(boolean blocked)
	{
		this._blocked = blocked;
	}
	
	public void setCallDate(long callDate)
	{
		this._callDate = callDate;
	}
	
	public void setCallDuration(long callDuration)
	{
		this._callDuration = callDuration;
	}
	
	public void setContactId(long contactId)
	{
		this._contactId = contactId;
	}
	
	public void setContactName(String contactName)
	{
		this._contactName = contactName;
	}
	
	public void setDirectionCode(int directionCode)
	{
		this._directionCode = directionCode;
	}
	
	public void setHasPhoto(boolean hasPhoto)
	{
		this._hasPhoto = hasPhoto;
	}
	
	public void setId(String id)
	{
		this._id = id;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		this._phoneNumber = phoneNumber;
	}
	
	public void setPhoneType(String phoneType)
	{
		this._phoneType = phoneType;
	}
}
