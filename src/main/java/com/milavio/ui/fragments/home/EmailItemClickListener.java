/*
 * Closes the email chooser dialog and sends to the tapped address through the EmailClickListener
 * that built it; the checked flag is not used.
 */
package com.milavio.ui.fragments.home;

import android.app.AlertDialog;

import com.milavio.ui.views.DialogListView;

class EmailItemClickListener implements DialogListView.OnDialogItemClickListener {

    final EmailClickListener emailClickListener;
    final AlertDialog alertDialog;

    EmailItemClickListener(EmailClickListener emailClickListener, AlertDialog alertDialog) {
        this.emailClickListener = emailClickListener;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onItemClick(String emailAddress, boolean checked) {
        alertDialog.dismiss();
        emailClickListener.sendEmail(emailAddress);
    }
}
