/*
 * Shows the login choices inside a bottom sheet. A tap on Google, or on Facebook when that login
 * is enabled, swaps the buttons for a spinner and "please wait" text, then calls the matching
 * listener method. showContentLayout reverses that swap and restores the original subtitle. An
 * email result passed to onLoginFinished is forwarded to the same listener. The email and sign-in
 * rows get click listeners but are hidden at the end of the constructor.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.FacebookLogic;

public class LoginBottomSheetView extends RelativeLayout implements View.OnClickListener, OnLoginInteractionListener {

    private SimplerBottomSheet bottomSheet;
    private LoginBottomSheetViewClickListener clickListener;
    private TextView subtitleView;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private String subtitle;
    private RelativeLayout buttonsLayout;

    public LoginBottomSheetView(Context context, String subtitle, SimplerBottomSheet bottomSheet, LoginBottomSheetViewClickListener clickListener) {
        super(context);

        // The layout is inflated through AppLightTheme, so the sheet uses the light theme whatever
        // the host's theme is.
        Context contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.AppLightTheme);
        LayoutInflater
                .from(contextThemeWrapper)
                .inflate(R.layout.login_bottom_sheet_view_layout, this, true);

        this.bottomSheet = bottomSheet;
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        this.clickListener = clickListener;
        this.subtitle = subtitle;
        buttonsLayout = (RelativeLayout) findViewById(R.id.buttons_layout);

        // When Facebook login is disabled, its row is removed from the layout instead of being
        // left inert.
        if (FacebookLogic.INSTANCE.isFacebookEnable()) {
            findViewById(R.id.facebook_button_layout).setOnClickListener(this);
        } else {
            findViewById(R.id.facebook_button_layout).setVisibility(GONE);
        }
        findViewById(R.id.google_button_layout).setOnClickListener(this);
        findViewById(R.id.email_button_layout).setOnClickListener(this);
        findViewById(R.id.sign_in_layout).setOnClickListener(this);
        // Each button frame must contain child views with the ids background and logo, as
        // setupLoginButton looks these up.
        setupLoginButton((FrameLayout) findViewById(R.id.google_login_button), R.drawable.login_google_logo, R.color.google_color);
        setupLoginButton((FrameLayout) findViewById(R.id.facebook_login_button), R.drawable.login_facebook_logo, R.color.facebook_color);
        setupLoginButton((FrameLayout) findViewById(R.id.sign_up), R.drawable.login_email_log, R.color.color_primary);
        subtitleView.setText(subtitle);

        int primaryColor = ContextCompat.getColor(getContext(), R.color.color_primary);
        // SRC_IN keeps the spinner's shape but paints it entirely in the primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // These rows are hidden after their listeners are set, so only Google and, when enabled,
        // Facebook stay visible.
        findViewById(R.id.email_button_layout).setVisibility(GONE);
        findViewById(R.id.sign_in_layout).setVisibility(GONE);
    }

    /**
     * SRC_IN replaces the background image's colors with the given color resource and keeps its
     * alpha shape, so one drawable serves all three brand colors.
     */
    private void setupLoginButton(ViewGroup viewGroup, int imageResId, int backgroundResId) {
        ImageView bgImageView = (ImageView) viewGroup.findViewById(R.id.background);
        bgImageView.setColorFilter(ContextCompat.getColor(getContext(), backgroundResId), PorterDuff.Mode.SRC_IN);

        ImageView labelImageView = (ImageView) viewGroup.findViewById(R.id.logo);
        labelImageView.setImageResource(imageResId);
    }

    /**
     * The waiting state is shown before the callback, so it is already visible while the listener
     * starts the login.
     */
    private void startFacebookLogin() {
        showPleaseWait();
        clickListener.onFacebookLoginClick();
    }

    private void startGoogleLogin() {
        showPleaseWait();
        clickListener.onGoogleLoginClick();
    }

    private void onFacebookButtonClick() {
        startFacebookLogin();
    }

    private void onGoogleButtonClick() {
        startGoogleLogin();
    }

    private void showPleaseWait() {
        subtitleView.setText(R.string.Please_wait);
        progressBar.setAlpha(0f);
        // The content fades out at the default duration, and the spinner fades in over 500 ms only
        // after that ends. The spinner's listener is cleared so that a listener from
        // showContentLayout does not fire again.
        contentLayout.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressBar.animate().alpha(1f).setDuration(500).setListener(null).start();
            }
        }).start();
    }

    @Override
    public void onGetStartedClick() {
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while no listener is set. Only the Facebook and Google ids are
        // handled; any other id does nothing.
        if (clickListener != null) {
            switch (view.getId()) {
                case R.id.facebook_button_layout:
                    onFacebookButtonClick();
                    break;
                case R.id.google_button_layout:
                    onGoogleButtonClick();
                    break;
            }
        }
    }

    @Override
    public void onLoginFinished(String userEmail) {
        if (clickListener != null)
            clickListener.onEmailLoginFinished(userEmail);
    }


    /**
     * Reverses showPleaseWait: restores the constructor's subtitle, fades the spinner out, then
     * fades the content in over 500 ms.
     */
    public void showContentLayout() {
        subtitleView.setText(subtitle);
        contentLayout.setAlpha(0f);
        progressBar.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contentLayout.animate().alpha(1f).setDuration(500).setListener(null).start();
            }
        }).start();
    }

    /**
     * Receives the user's login choices and the email passed to onLoginFinished.
     */
    public interface LoginBottomSheetViewClickListener {
        void onFacebookLoginClick();

        void onGoogleLoginClick();

        void onEmailLoginFinished(String userEmail);
    }
}
