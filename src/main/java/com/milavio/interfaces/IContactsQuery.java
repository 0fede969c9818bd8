package com.milavio.interfaces;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;

public interface IContactsQuery {

    Uri CONTENT_URI = Contacts.CONTENT_URI;
    Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;
    int QUERY_ID = 1;

    /**
     * Column positions into PROJECTION, so reordering PROJECTION shifts what each index reads.
     * PHOTO_THUMBNAIL_DATA is 10, which points at PHOTO_THUMBNAIL_URI, and SORT_KEY is 9, which
     * points at SORT_KEY_PRIMARY.
     */
    int ID = 0, LOOKUP_KEY = 1, DISPLAY_NAME = 2, PHOTO_THUMBNAIL_DATA = 10, SORT_KEY = 9;

    @SuppressLint("InlinedApi")
    String[] PROJECTION = {
            BaseColumns._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME,
            Contacts.DISPLAY_NAME_SOURCE,
            Contacts.HAS_PHONE_NUMBER,
            Contacts.TIMES_CONTACTED,
            Contacts.LAST_TIME_CONTACTED,
            Contacts.STARRED,
            Contacts.PHOTO_ID,
            Contacts.SORT_KEY_PRIMARY,
            Contacts.PHOTO_THUMBNAIL_URI};

    // Only named contacts that belong to a visible group
    @SuppressLint("InlinedApi")
    String SELECTION = Contacts.DISPLAY_NAME + " IS NOT NULL AND " + Contacts.IN_VISIBLE_GROUP + "=1";

    /**
     * Results come back ordered by the provider's sort key rather than by display name.
     */
    @SuppressLint("InlinedApi")
    String SORT_ORDER = Contacts.SORT_KEY_PRIMARY;

}
