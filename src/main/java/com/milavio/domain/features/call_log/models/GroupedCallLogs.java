/*
 * Serializable group of call-log entries shown together: a title and subtitle, contact id, phone
 * number and type, photo and identification flags, a list of direction image ids and the list of
 * CallLogData entries. Entries arrive through addCallLog, which creates the list on first use, or
 * through setCallLogsList, which replaces it. getFirstCallDate reads the date of the entry at the
 * end of the list, so it gives the earliest call only when entries were added newest first.
 */
package com.milavio.domain.features.call_log.models;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupedCallLogs implements Serializable{

    private static final long serialVersionUID = 1L;


    private boolean _hasPhoto;
    private boolean _identifiedBySimpler;
    private long _contactId;
    private String _title;
    private String _subtitle;
    /**
     * Integer ids kept in whatever order the setter received them; the class never fills this list
     * itself.
     */
    private ArrayList<Integer> _directionImageIds;
    private String _phoneNumber;
    private String _phoneType;
    /**
     * Null until addCallLog or setCallLogsList gives it a value.
     */
    private ArrayList<CallLogData> _callLogsList;
    private boolean _isVisibleContact;

    /**
     * Returns the list held in the field, not a copy, or null when nothing was added or set.
     */
    public ArrayList<CallLogData> getCallLogsList() {
        return _callLogsList;
    }

    /**
     * Keeps the caller's list object, so later addCallLog calls append to that same list and a
     * null argument resets the group to having no entries.
     */
    public void setCallLogsList(ArrayList<CallLogData> callLogsList) {
        this._callLogsList = callLogsList;
    }

    public long getContactId() {
        return _contactId;
    }

    public void setContactId(long contactId) {
        this._contactId = contactId;
    }

    public ArrayList<Integer> getDirectionImageIds() {
        return _directionImageIds;
    }

    public void setDirectionImageIds(ArrayList<Integer> directionImageIds) {
        this._directionImageIds = directionImageIds;
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this._phoneNumber = phoneNumber;
    }

    public String getPhoneType() {
        return _phoneType;
    }

    public void setPhoneType(String phoneType) {
        this._phoneType = phoneType;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public void setSubtitle(String subtitle) {
        this._subtitle = subtitle;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public boolean hasPhoto() {
        return _hasPhoto;
    }

    /**
     * The parameter shadows the field, so the this prefix is required for the assignment to reach
     * the field.
     */
    public void setHasPhoto(boolean _hasPhoto) {
        this._hasPhoto = _hasPhoto;
    }

    /**
     * Creates the list on first call, so a fresh group can take entries without setCallLogsList;
     * duplicates and null entries are appended like any other.
     */
    public void addCallLog(CallLogData callLog) {

        if (_callLogsList == null)
            _callLogsList = new ArrayList<>();

        _callLogsList.add(callLog);
    }

    public boolean isIdentifiedBySimpler() {
        return _identifiedBySimpler;
    }

    public void setIdentifiedBySimpler(boolean identifiedBySimpler) {
        this._identifiedBySimpler = identifiedBySimpler;
    }

    public void setCallLogIcons() {
    }

    /**
     * With entries dated 300, 200 and 100 added in that order this returns 100; a null or empty
     * list returns -1, so callers must treat -1 as having no calls.
     */
    public long getFirstCallDate(){
        if(_callLogsList == null || _callLogsList.isEmpty()){
            return -1;
        }

        return _callLogsList.get(_callLogsList.size()-1).getCallDate();
    }
}
