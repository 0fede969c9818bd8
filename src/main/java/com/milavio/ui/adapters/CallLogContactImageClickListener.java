package com.milavio.ui.adapters;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.milavio.ui.activities.ContactDetailsActivity;

/**
 * A tap on a call log row's picture opens the details of the caller's contact.
 */
class CallLogContactImageClickListener implements View.OnClickListener {
    private final CallLogsAdapter adapter;
    private final long contactId;

    CallLogContactImageClickListener(CallLogsAdapter adapter, long contactId) {
        this.adapter = adapter;
        this.contactId = contactId;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(adapter.getContext(), ContactDetailsActivity.class);
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
        intent.putExtra("launched_from_simpler", true);
        intent.putExtra("arg_contact_id", contactId);
        adapter.getContext().startActivity(intent);
    }
}
