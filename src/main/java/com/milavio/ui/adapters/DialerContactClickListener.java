package com.milavio.ui.adapters;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.milavio.data.contact.AlgoContact;
import com.milavio.ui.activities.ContactDetailsActivity;

/**
 * A tap on a dialer result's picture opens that contact's details.
 */
class DialerContactClickListener implements View.OnClickListener {
    private final DialerListAdapter adapter;
    private final AlgoContact contact;

    DialerContactClickListener(DialerListAdapter adapter, AlgoContact contact) {
        this.adapter = adapter;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        long contactId = contact.getLocalContactId();
        Intent intent = new Intent(adapter.getContext(), ContactDetailsActivity.class);
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
        intent.putExtra("launched_from_simpler", true);
        intent.putExtra("arg_contact_id", contactId);
        adapter.getContext().startActivity(intent);
    }
}
