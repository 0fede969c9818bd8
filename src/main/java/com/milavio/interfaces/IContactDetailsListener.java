package com.milavio.interfaces;

import com.milavio.ui.views.ContactDetailsSingleDataView;

/** Clicks on the rows of a contact's details. */
public interface IContactDetailsListener {
    void onPhoneNumberClick(String phoneNumber);

    void onPhoneNumberLongClick(String phoneNumber, ContactDetailsSingleDataView view);

    void onSmsClick(String phoneNumber);

    void onWhatsAppClick(String phoneNumber);

    void onSendEmailClick(String emailAddress);

    void onAddressClick(String address);

    void onWebsiteClick(String url);
}
