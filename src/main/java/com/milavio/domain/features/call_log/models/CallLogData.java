/*
 * Serializable holder for one call-log entry: contact id and name, a string id, a direction code,
 * call date and duration, phone number and type, and photo and blocked flags. Each field has a
 * plain getter and setter with no checks, so null strings and any numbers are stored as given.
 * GroupedCallLogs keeps these objects in a list and reads getCallDate from them to report a first
 * call date.
 */
package com.milavio.domain.features.call_log.models;

import java.io.Serializable;

public class CallLogData implements Serializable {

    /**
     * A fixed serial version means Java deserialization does not compute one from the class shape,
     * so stored instances still match after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    private long _contactId;
    /**
     * The string _id is separate from the long _contactId; neither is derived from the other.
     */
    private String _id;
    private int _directionCode;
    /**
     * GroupedCallLogs.getFirstCallDate returns this value taken from the last entry in its list.
     */
    private long _callDate;
    private long _callDuration;
    private String _contactName;
    private String _phoneNumber;
    private String _phoneType;
    /**
     * Both flags default to false until their setters are called.
     */
    private boolean _hasPhoto;
    private boolean _blocked;


    public long getCallDate() {
        return _callDate;
    }

    public void setCallDate(long callDate) {
        this._callDate = callDate;
    }

    public long getCallDuration() {
        return _callDuration;
    }

    public void setCallDuration(long callDuration) {
        this._callDuration = callDuration;
    }

    public long getContactId() {
        return _contactId;
    }

    public void setContactId(long contactId) {
        this._contactId = contactId;
    }

    public String getContactName() {
        return _contactName;
    }

    public void setContactName(String contactName) {
        this._contactName = contactName;
    }

    public int getDirectionCode() {
        return _directionCode;
    }

    public void setDirectionCode(int directionCode) {
        this._directionCode = directionCode;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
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

    public boolean hasPhoto() {
        return _hasPhoto;
    }

    /**
     * The parameter shares the field's name, so the this prefix is what makes the assignment reach
     * the field.
     */
    public void setHasPhoto(boolean _hasPhoto) {
        this._hasPhoto = _hasPhoto;
    }

    public boolean isBlocked() {
        return _blocked;
    }

    public void setBlocked(boolean blocked) {
        this._blocked = blocked;
    }

}
