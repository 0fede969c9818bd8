/*
 * Handles the email quick action in the call-details header: it reads the fragment's emails list
 * when tapped, sends at once when there is a single address, and otherwise shows a chooser dialog.
 * A tap in the chooser goes through EmailItemClickListener back to sendEmail, and every send is
 * started through the fragment's startActivitySafely.
 */
package com.milavio.ui.fragments.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.milavio.R;
import com.milavio.data.DialogListViewItem;
import com.milavio.data.contactinfo.Email;
import com.milavio.ui.views.ContactDetailsQuickAction;
import com.milavio.ui.views.DialogListView;
import com.milavio.utils.AnalyticsUtils;

import java.util.ArrayList;

class EmailClickListener implements ContactDetailsQuickAction.OnQuickActionClickListener {

    final CallLogDetailsFragment fragment;

    EmailClickListener(CallLogDetailsFragment fragment) {
        this.fragment = fragment;
    }

    void sendEmail(String emailAddress) {
        // A mailto URI with ACTION_SENDTO is matched only by email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        fragment.startActivitySafely(intent);
    }

    @Override
    public void onQuickActionClick() {
        AnalyticsUtils.callDetailsScreenUserAction(fragment.getContext(), "email_quick_action");

        // A null or empty list does nothing beyond logging the tap.
        if (fragment.emails != null && !fragment.emails.isEmpty()) {

            if (fragment.emails.size() == 1) {
                Email singleEmail = (Email) fragment.emails.get(0);

                sendEmail(singleEmail.address);
                return;
            }

            ArrayList<DialogListViewItem> emailListItems = new ArrayList<>();

            for (Object emailObject : fragment.emails) {
                Email email = (Email) emailObject;
                // The second value is the label loadEmails stored in the Email object.
                DialogListViewItem item = new DialogListViewItem(email.address, email.type);

                emailListItems.add(item);
            }

            DialogListView dialogListView = new DialogListView(fragment.getContext(), fragment.getString(R.string.Choose_email), emailListItems, false);
            AlertDialog alertDialog = new AlertDialog.Builder(fragment.getContext())
                    .setView(dialogListView)
                    .create();

            dialogListView.setOnDialogItemClickListener(new EmailItemClickListener(this, alertDialog));
            alertDialog.show();
        }
    }
}
