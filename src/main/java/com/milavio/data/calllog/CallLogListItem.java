package com.milavio.data.calllog;

import android.provider.CallLog.Calls;

import com.milavio.merge.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One row of the call-log list, either a section header or an item that groups calls to one
 * number.
 */
public class CallLogListItem implements Serializable {
	private static final long serialVersionUID = 1L;

	// either "item" or "section"
	public static final int ITEM 	= 0;
	public static final int SECTION = 1;
	
	/**
	 * Holds ITEM or SECTION; nothing here checks that the value is one of them.
	 */
	private int _type;
	private String _phoneType;
	private ArrayList<CallLogData> _callLogsList;
	private String _title;
	private String _subtitle;
	private ArrayList<Integer> _directionImageIds;
	
	private String _numberMapKey;	// This is the key of the number this call-log-list-item represent
	private String _phoneNumber;
	/**
	 * Defaults to 0 until set, since it is a primitive long.
	 */
	private long _contactId;			// If this is a known contact, this is its contact id

	public CallLogListItem(int type) {
		_type = type;
	}

	/**
	 * Getter \ Setter for int _type
	 */
	public int getType() { return _type; }

	public void setType(int type) { _type = type; }

	/**
	 * Getter \ Setter for String _phoneType
	 */
	public String getPhoneType() { return _phoneType; }

	public void setPhoneType(String phoneType) { _phoneType = phoneType; }

	/**
	 * Getter \ Setter for ArrayList<CallLogData> _callLogsList;
	 */
	public ArrayList getCallLogsList() {
		return _callLogsList;
	}
	
	public void setCallLogsList(ArrayList list) {
		_callLogsList = list;
	}
	
	/**
	 * Getter \ Setter for String _title;
	 */
	public String getTitle() { return _title; }
	
	public void setTitle(String title) {
		_title = title;
	}
	
	/**
	 * Getter \ Setter for String _subtitle;
	 */
	public String getSubtitle() { return _subtitle; }
	
	public void setSubtitle(String subtitle) {
		_subtitle = subtitle;
	}
	
	public ArrayList getDirectionImageIds() { return _directionImageIds; }
	
	public void setDirectionImageIds(ArrayList directionImageIds) { 
		_directionImageIds = directionImageIds; 
	}

	/**
	 * Check if item is a section
	 */
	public boolean isSection() {
		return _type == SECTION;
	}
	
	/**
	 * Add a new CallLogData to _callLogsList
	 */
	public void addCallLog(CallLogData data) {
		// Created lazily, so the list stays null for items that never get a call added.
		if (_callLogsList == null) {
			_callLogsList = new ArrayList<CallLogData>();
		}
		
		_callLogsList.add(data);
	}
	
	/**
	 * Add direction image id to _directionImageIds ArrayList
	 * Take up to 3 images.
	 */
	public void setCallLogIcons() {
		// Rebuilt from scratch on every call, so repeated calls never pile up icons.
		_directionImageIds = new ArrayList<Integer>();
		
		// Throws NullPointerException if addCallLog was never called.
		Iterator<CallLogData> iter = _callLogsList.iterator();
		while (iter.hasNext()) {
			CallLogData data = (CallLogData)iter.next();
			
			// Only incoming, outgoing and missed calls get an icon; other direction codes are
			// skipped and add nothing.
			switch (data.getDirectionCode()) {
				case Calls.INCOMING_TYPE:
					_directionImageIds.add(R.drawable.ic_call_incoming_holo_dark);
					break;
					
				case Calls.OUTGOING_TYPE:
					_directionImageIds.add(R.drawable.ic_call_outgoing_holo_dark);
					break;
					
				case Calls.MISSED_TYPE:
					_directionImageIds.add(R.drawable.ic_call_missed_holo_dark);
					break;
			}
			
			// Caps the icons at 3 and checks only after an add, so any number of skipped calls
			// never stops the loop early.
			if (_directionImageIds.size() == 3) {
				break;
			}
		}
	}

	/**
	 * Getter \ Setter for String _numberMapKey
	 */
	public String getNumberMapKey() {
		return _numberMapKey;
	}

	public void setNumberMapKey(String numberMapKey) {
		this._numberMapKey = numberMapKey;
	}

	/**
	 * Getter \ Setter for String _phoneNumber
	 */
	public String getPhoneNumber() {
		return _phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this._phoneNumber = phoneNumber;
	}

	/**
	 * Getter \ Setter for long _contactId
	 */
	public long getContactId() {
		return _contactId;
	}

	public void setContactId(long contactId) {
		this._contactId = contactId;
	}
}
