/*
 * Fills a privacy consent dialog shown around login. It themes itself, sets clickable policy text
 * and wires four buttons. OK and Continue both dismiss the dialog and then pass the stored
 * loginType to the listener. Cancel only dismisses the dialog, and Options notifies the listener
 * while leaving the dialog open.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.utils.LoginPrivacyAlertUtilsKt;
import com.milavio.utils.OnboardingUtils;
import com.milavio.utils.PrivacyTextUtils;
import com.milavio.utils.PrivacyUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

public class LoginPrivacyAlertView extends LinearLayout implements View.OnClickListener {

    /**
     * One of these values is stored and passed back unchanged in onContinueClick.
     */
    public static final int LOGIN_TYPE_ON_BOARDING = 0;
    public static final int LOGIN_TYPE_GOOGLE = 1;
    public static final int LOGIN_TYPE_FACEBOOK = 2;
    private AlertDialog dialog;
    private int loginType;
    private LoginPrivacyAlertViewListener listener;
    private boolean gdprPopupShown;

    public LoginPrivacyAlertView(Context context, AlertDialog dialog, int loginType, LoginPrivacyAlertViewListener listener) {
        super(context);

        Context contextThemeWrapper = new ContextThemeWrapper(getContext(), ThemeUtils.getThemeResId());
        LayoutInflater
                .from(contextThemeWrapper)
                .inflate(R.layout.login_privacy_alert_view_laout, this, true);

        this.dialog = dialog;
        this.loginType = loginType;
        this.listener = listener;

        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_options).setOnClickListener(this);
        findViewById(R.id.button_continue).setOnClickListener(this);

        // Before the view is attached it has no parent, so getRootView returns this view itself.
        getRootView().setBackgroundColor(ContextCompat.getColor(context, ThemeUtils.getScreenBackgroundColor()));

        TextView acceptTextView = (TextView) findViewById(R.id.accept_textView);
        OnboardingUtils.INSTANCE.setPrivacyPolicySpan(acceptTextView, context);

        TextView identityTextView = (TextView) findViewById(R.id.identity_textView);

        String identityPolicyText = PrivacyTextUtils.INSTANCE.getText(getContext());

        // The spanned text set below is what stays on screen, because setText replaces the text
        // applied by the span helper. LinkMovementMethod makes its link spans clickable, and the
        // transparent highlight hides the tap highlight on links.
        SpannedString spanned = LoginPrivacyAlertUtilsKt.getPrivacyPolicyText(getContext());
        StringsUtils.setPrivacyPolicySpan(getContext(), identityTextView, identityPolicyText, false);
        identityTextView.setText(spanned);
        identityTextView.setMovementMethod(LinkMovementMethod.getInstance());
        identityTextView.setHighlightColor(Color.TRANSPARENT);

        gdprPopupShown = PrivacyUtils.shouldShowGdprPopup(getContext());
    }

    /**
     * The dialog may be null, in which case the buttons only notify the listener.
     */
    private void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * The dialog closes before the listener runs, so the listener can open the next screen without
     * this dialog on top.
     */
    private void handleContinue() {
        dismissDialog();
        if (listener != null)
            listener.onContinueClick(loginType);

    }

    private void handleCancel() {
        dismissDialog();
    }

    private void handleOptionsClick() {
        if (listener != null)
            listener.onOptionClick();
    }

    @Override
    public void onClick(View v) {
        // OK and Continue lead to the same handling.
        switch (v.getId()) {
            case R.id.button_options:
                handleOptionsClick();
                break;
            case R.id.button_cancel:
                handleCancel();
                break;
            case R.id.button_ok:
                handleContinue();
                break;
            case R.id.button_continue:
                handleContinue();
                break;
        }
    }

    public interface LoginPrivacyAlertViewListener {
        void onOptionClick();

        void onContinueClick(int loginType);
    }
}
