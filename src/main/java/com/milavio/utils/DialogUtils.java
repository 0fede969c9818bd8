/*
 * Factory helpers that build Android dialogs: confirmation, single-button, plain and radio lists,
 * multiple choice, alert and progress. Several of them tint buttons or widgets with
 * SettingsLogic's primary color. Every method except alert returns the dialog unshown, so the
 * caller decides when to show it. Tinting runs in an OnShowListener because an AlertDialog's
 * buttons and list rows are not available before the dialog is shown. The overloads delegate to
 * the fuller versions, either adding the Please_wait string or passing a null title.
 */
package com.milavio.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.milavio.R;
import com.milavio.logic.SettingsLogic;

import java.util.ArrayList;

public class DialogUtils {

    public static ProgressDialog createProgressDialog(Context context) {

        return createProgressDialog(context, context.getString(R.string.Please_wait));
    }

    /**
     * button1Name becomes the positive button and button2Name the negative one. Both report to the
     * same listener, which tells them apart by its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE).
     */
    public static Dialog createTwoButtonsDialog(Context context, CharSequence title, CharSequence message, CharSequence button1Name, CharSequence button2Name, DialogInterface.OnClickListener dialogListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setNegativeButton(button2Name, dialogListener);
        builder.setPositiveButton(button1Name, dialogListener);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(SettingsLogic.getPrimaryColor());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(SettingsLogic.getPrimaryColor());
        });

        return dialog;
    }

    public static Dialog createSingleButtonDialog(Context context, CharSequence message, CharSequence positiveButtonText, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, listener);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(SettingsLogic.getPrimaryColor()));
        return dialog;
    }

    public static Dialog createTwoButtonsDialog(Context context, CharSequence message, CharSequence button1Name, CharSequence button2Name, DialogInterface.OnClickListener dialogListener) {

        return createTwoButtonsDialog(context, null, message, button1Name, button2Name, dialogListener);
    }

    public static Dialog createTraditionalListDialog(Context context, String title, String[] options, DialogInterface.OnClickListener filterDialogListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setItems(options, filterDialogListener);

        return builder.create();
    }

    /**
     * selectedOption is the index checked at start, and -1 checks none. Each tap calls the
     * listener with the tapped index while the dialog stays open, so the listener must dismiss it
     * when a choice should close it.
     */
    public static Dialog createRadioButtonsListDialog(Context context, String title, String[] options, int selectedOption, DialogInterface.OnClickListener filterDialogListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setSingleChoiceItems(options, selectedOption, filterDialogListener);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            // Reaches only the rows already laid out when the dialog appears, and tints each
            // checked text view among them.
            for (int index = 0; index < dialog.getListView().getChildCount(); index++) {
                View view = dialog.getListView().getChildAt(index);

                if (view instanceof AppCompatCheckedTextView) {
                    ViewUtilsKt.setThemeColor(((AppCompatCheckedTextView) view));
                }
            }
        });

        return dialog;
    }

    /**
     * checkedOptionsArg is changed in place as boxes are toggled, and the positive listener reads
     * the final choice from it. It should start with the indices already true in checkedOptions;
     * otherwise those stay absent until the user toggles them.
     */
    public static Dialog createMultipleChoiceDialog(Context applicationContext, String dialogTitle, String[] options, boolean[] checkedOptions, ArrayList<Integer> checkedOptionsArg, DialogInterface.OnClickListener positiveButtonClickListener) {

        AlertDialog.Builder builderOneGroup = new AlertDialog.Builder(applicationContext);
        builderOneGroup.setTitle(dialogTitle)
                .setMultiChoiceItems(options, checkedOptions, (dialog, which, isChecked) -> {

                    if (isChecked) {
                        checkedOptionsArg.add(which);
                    } else if (checkedOptionsArg.contains(which)) {
                        // Integer.valueOf makes this remove by value, because remove(int) would
                        // treat which as a position. For example, unchecking option 5 in [2, 5]
                        // would throw an index error instead of leaving [2].
                        checkedOptionsArg.remove(Integer.valueOf(which));
                    }
                })
                .setPositiveButton(R.string.OK, positiveButtonClickListener);

        return builderOneGroup.create();
    }

    public static void alert(Context context, String message) {

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setMessage(message);
        // A null listener still closes the dialog when OK is pressed.
        ad.setNeutralButton(context.getString(R.string.OK), null);
        ad.create().show();
    }

    public static ProgressDialog createProgressDialog(Context context, String message) {

        ProgressDialog progressDialog = new ProgressDialog(context);
        // Neither the back key nor a tap outside closes it, so the caller must dismiss it when the
        // work ends.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.setOnShowListener(dialog -> {
            // SRC_IN keeps the spinner's shape but replaces its own color with the primary color.
            ProgressBar progressBar = progressDialog.findViewById(android.R.id.progress);
            progressBar.getIndeterminateDrawable().setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        });

        return progressDialog;
    }
}
