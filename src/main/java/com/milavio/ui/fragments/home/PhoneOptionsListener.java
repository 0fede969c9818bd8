package com.milavio.ui.fragments.home;

import android.content.DialogInterface;

import com.milavio.data.contact.ContactPhone;
import com.milavio.logic.LogicManager;
import com.milavio.ui.views.ContactDetailsSingleDataView;

import java.util.ArrayList;

/**
 * Options of a long-pressed phone number: 0 copies it, 1 makes it the default number or, when it
 * is the default, clears that.
 */
class PhoneOptionsListener implements DialogInterface.OnClickListener {
    private final ContactDetailsFragment fragment;
    private final String phoneNumber;
    private final boolean isDefault;
    private final ContactDetailsSingleDataView view;
    private final ContactPhone phone;
    private final ArrayList<ContactPhone> phones;

    PhoneOptionsListener(ContactDetailsFragment fragment, String phoneNumber, boolean isDefault, ContactDetailsSingleDataView view,
            ContactPhone phone, ArrayList<ContactPhone> phones) {
        this.fragment = fragment;
        this.phoneNumber = phoneNumber;
        this.isDefault = isDefault;
        this.view = view;
        this.phone = phone;
        this.phones = phones;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            fragment.copyPhoneNumber(phoneNumber);
            return;
        }
        boolean setDefault = !isDefault;
        LogicManager.getInstance().getContactsLogic().setPhoneDefaultValue(fragment.contact.getId(), phoneNumber, setDefault,
                fragment.getActivity().getContentResolver());
        // one default at most: the other numbers lose theirs
        for (ContactPhone other : phones) {
            other.setIsSuperPrimary(0);
        }
        phone.setIsSuperPrimary(setDefault ? 1 : 0);
        if (fragment.phonesView != null) {
            for (Object other : fragment.phonesView.getPhones()) {
                ((ContactDetailsSingleDataView) other).setDefaultCheckMarkVisibility(false);
            }
        }
        view.setDefaultCheckMarkVisibility(setDefault);
    }
}
