package com.milavio.ui.fragments.home;

import android.app.Activity;
import android.content.DialogInterface;

import com.milavio.logic.LogicManager;

import java.util.ArrayList;

/**
 * The delete dialog's positive button deletes the shown contact and closes its details.
 */
class DeleteContactListener implements DialogInterface.OnClickListener {
    private final ContactDetailsFragment fragment;

    DeleteContactListener(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = fragment.getActivity();
        if (which == DialogInterface.BUTTON_POSITIVE && activity != null) {
            ArrayList<Long> ids = new ArrayList<>();
            ids.add(fragment.contact.getId());
            LogicManager.getInstance().getContactsLogic().deleteContacts(activity, ids);
            activity.finish();
        }
    }
}
