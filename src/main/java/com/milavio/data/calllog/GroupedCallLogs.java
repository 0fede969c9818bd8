/*
 * Gathers call-log entries that belong together under one display row, along with its title,
 * subtitle, phone number and type, contact id and photo flag. Entries arrive one at a time through
 * addCallLog or as a whole list through setCallLogsList, which replaces the current list and may
 * set it to null. getFirstCallDate reads the last element of that list, so list order decides its
 * result.
 */
package com.milavio.data.calllog;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupedCallLogs implements Serializable
{
	private static final long		serialVersionUID	= 1L;
	
	private ArrayList<CallLogData>	_callLogsList;
	private long					_contactId;
	private ArrayList<Integer>		_directionImageIds;
	private boolean					_hasPhoto;
	private boolean					_identifiedBySimpler;
	private String					_phoneNumber;
	private String					_phoneType;
	private String					_subtitle;
	private String					_title;
	
	/**
	 * Creates the list on the first add, so a group built without setCallLogsList still accepts
	 * entries, and appends without checking for duplicates.
	 */
	public void addCallLog(CallLogData callLog)
	{
		if (_callLogsList == null)
			this._callLogsList = new ArrayList<>();
		
		this._callLogsList.add(callLog);
	}
	
	public ArrayList<CallLogData> getCallLogsList()
	{
		return _callLogsList;
	}
	
	public long getContactId()
	{
		return _contactId;
	}
	
	public ArrayList<Integer> getDirectionImageIds()
	{
		return _directionImageIds;
	}
	
	/**
	 * Returns -1 for a null or empty list, otherwise the call date of the last element; with
	 * entries dated 300, 200, 100 in that order it returns 100.
	 */
	public long getFirstCallDate()
	{
		if ((_callLogsList == null) || _callLogsList.isEmpty())
			return -1;
		
		return _callLogsList.get(_callLogsList.size() - 1).getCallDate();
	}
	
	public void setCallLogIcons()
	{}
	
	public String getPhoneNumber()
	{
		return _phoneNumber;
	}
	
	public String getPhoneType()
	{
		return _phoneType;
	}
	
	public String getSubtitle()
	{
		return _subtitle;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public boolean hasPhoto()
	{
		return _hasPhoto;
	}
	
	public boolean isIdentifiedBySimpler()
	{
		return _identifiedBySimpler;
	}
	
	public void setCallLogsList(ArrayList<CallLogData> callLogsList)
	{
		this._callLogsList = callLogsList;
	}
	
	public void setContactId(long contactId)
	{
		this._contactId = contactId;
	}
	
	public void setDirectionImageIds(ArrayList<Integer> directionImageIds)
	{
		this._directionImageIds = directionImageIds;
	}
	
	public void setHasPhoto(boolean hasPhoto)
	{
		this._hasPhoto = hasPhoto;
	}
	
	public void setIdentifiedBySimpler(boolean identifiedBySimpler)
	{
		this._identifiedBySimpler = identifiedBySimpler;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		this._phoneNumber = phoneNumber;
	}
	
	public void setPhoneType(String phoneType)
	{
		this._phoneType = phoneType;
	}
	
	public void setSubtitle(String subtitle)
	{
		this._subtitle = subtitle;
	}
	
	public void setTitle(String title)
	{
		this._title = title;
	}
}
