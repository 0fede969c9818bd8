package com.milavio.ui.fragments.home;

import android.content.DialogInterface;

import java.util.ArrayList;

/** The chosen number becomes the contact's default and is dialled. */
class PhoneChoiceListener implements DialogInterface.OnClickListener {
    private final HomeFragment fragment;
    private final long contactId;
    private final ArrayList<String> phoneNumbers;

    PhoneChoiceListener(HomeFragment fragment, long contactId, ArrayList<String> phoneNumbers) {
        this.fragment = fragment;
        this.contactId = contactId;
        this.phoneNumbers = phoneNumbers;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.setDefaultAndDial(contactId, phoneNumbers.get(which));
    }
}
