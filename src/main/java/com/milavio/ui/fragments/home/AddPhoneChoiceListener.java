package com.milavio.ui.fragments.home;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Choice 0 opens the contacts editor on a new contact with the dialled number, choice 1 lets the
 * user pick an existing contact to add it to.
 */
class AddPhoneChoiceListener implements DialogInterface.OnClickListener {
    private final HomeFragment fragment;
    private final String phoneNumber;

    AddPhoneChoiceListener(HomeFragment fragment, String phoneNumber) {
        this.fragment = fragment;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = which == 0
                ? new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                : new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
