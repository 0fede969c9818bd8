package com.milavio.ui.views;

import android.view.View;

/**
 * The title row of call log details: a known contact opens its details, otherwise the number is
 * offered for adding to the contacts.
 */
class CallLogTitleClickListener implements View.OnClickListener {
    private final CallLogDetailsView view;
    private final long contactId;
    private final String phoneNumber;

    CallLogTitleClickListener(CallLogDetailsView view, long contactId, String phoneNumber) {
        this.view = view;
        this.contactId = contactId;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onClick(View v) {
        if (contactId != -1L) {
            view.listener.onShowContactDetailsClick(contactId);
        } else {
            view.listener.onAddNumberToContacts(phoneNumber);
        }
    }
}
