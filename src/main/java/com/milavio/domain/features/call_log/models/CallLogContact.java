package com.milavio.domain.features.call_log.models;

import java.io.Serializable;

public class CallLogContact implements Serializable {


    /** Represents the contact ID. */
    private long _id;

    /** Represents the contact name. */
    private String _name;

    /** Represents the contact number. */
    private String _number;

    /** Represents the information field type. */
    private String _phoneType;

    /** Holds on the number of times the user contacted the contact. */
    private int _timesContacted;

    /**
     * Photo flag, fixed at construction like the contact count.
     */
    private boolean _hasPhoto;

    /**
     * Only id, name, number and phone type have setters, so the contact count and photo flag stay
     * as given here.
     */
    public CallLogContact(long id, String name, String number, String phoneType, int timesContacted, boolean hasPhoto) {
        _id = id;
        _name = name;
        _number = number;
        _phoneType = phoneType;
        _timesContacted = timesContacted;
        _hasPhoto = hasPhoto;
    }

    public long getId() {
        return _id;
    }


    public String getName() {
        return _name;
    }

    public String getNumber() {
        return _number;
    }

    public String getPhoneType() {
        return _phoneType;
    }

    /**
     * Returns the count passed to the constructor; nothing else changes it.
     */
    public int get_timesContacted() {
        return _timesContacted;
    }

    public boolean hasPhoto() {
        return _hasPhoto;
    }

    public void setId(long id) {
        _id = id;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setNumber(String number) {
        _number = number;
    }

    public void setPhoneType(String phoneType) {
        _phoneType = phoneType;
    }
}
