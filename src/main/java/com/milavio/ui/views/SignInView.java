/*
 * Builds an email sign-in form with two modes held in usePassword: sign-in with email and
 * password, and, after the forgot-password link fades the password fields away, a reset request
 * that needs only the email. The mode decides which fields must be non-empty before the button is
 * enabled, which checks run on click, and whether SignInTask or ForgotPasswordTask is started.
 * Each task shows a progress dialog the user cannot cancel while LoginLogic works on a background
 * thread, then either reports success or routes the error to showError. Text watchers fade errors
 * out and re-check the button on every edit.
 */
package com.milavio.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.DownloadLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

public class SignInView extends LinearLayout
{
    /**
     * Added to both the email and password fields; each instance recolors only its own field, but
     * all of them share the one error view and the sign-in button.
     */
    class ErrorClearWatcher
            implements TextWatcher
    {
        /**
         * The field this watcher resets to black after an edit.
         */
        private EditText editText;
        // Set while the error text fade-out animation is in progress
        boolean isHidingError = false;

        /**
         * Any edit fades a visible error out, resets this field's color, clears the red warning on
         * the policy text and re-checks the button; isHidingError keeps further keystrokes from
         * stacking fades while one is running.
         */
        public void afterTextChanged(Editable editable) {
            if ((errorTextView.getVisibility() == VISIBLE) && (!isHidingError)) {
                // Duration is the integer resource 17694720, the same one showError uses to fade
                // the error in.
                int duration = getResources().getInteger(17694720);
                ObjectAnimator animator = ObjectAnimator.ofFloat(errorTextView, "alpha", new float[]{1.0F, 0.0F});
                animator.setDuration(duration);
                animator.addListener(new ErrorFadeOutListener(this));
                animator.start();
            }
            // Undoes the red that showError puts on a faulty field.
            editText.setTextColor(Color.BLACK);

            privacyPolicyTextView.setTextColor(ContextCompat.getColor(SignInView.this.getContext(), R.color.subtitle_extra_light));
            // Runs on every keystroke, so the button tracks whether the required fields are empty.
            updateSignInButton();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public ErrorClearWatcher(EditText  editText) {
            this.editText = editText;
        }
    }

    /**
     * Requests a password reset for one email through LoginLogic; a null result means success.
     */
    private class ForgotPasswordTask extends AsyncTask<Void, Void, SimplerError> {
        private String email;
        private ProgressDialog progressDialog;

        public ForgotPasswordTask(String email) {
            this.email = email;
            this.progressDialog = new ProgressDialog(SignInView.this.getContext());
            // The dialog ignores back presses and outside touches, so the user waits for the
            // result.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
        }

        protected SimplerError doInBackground(Void... params) {
            SimplerError error = LoginLogic.getInstance().forgotPassword(this.email);
            return error;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.setMessage(SignInView.this.getContext().getString(R.string.Please_wait));
                this.progressDialog.show();
            }
        }

        protected void onPostExecute(SimplerError error) {
            super.onPostExecute(error);
            // Success only dismisses the dialog; no message is shown and the listener is not
            // called.
            if (error == null) {
                this.progressDialog.dismiss();
            } else {
                String userMessage = error.getUserMessage(SignInView.this.getContext());
                EditText focusEditText = null;
               int errorCode = error.getErrorCode();
                // Only these two codes turn the email field red; for any other code showError gets
                // null and still focuses the email field, but without recoloring it.
                if((errorCode == 1001) || (errorCode == 1002)) {
                    focusEditText = SignInView.this.emailEditText;
                }

                showError(focusEditText, userMessage);
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Signs in on a background thread and, when the user has an image URL but no avatar yet, also
     * downloads the profile image there, so the dialog stays up until both have finished.
     */
    private class SignInTask extends AsyncTask<Void, Void, SimplerError> {
        private int loginType;
        private String email;
        private String password;
        private ProgressDialog progressDialog;

        public SignInTask(int loginType, String email, String password) {
            this.loginType = loginType;
            this.email = email;
            this.password = password;
            this.progressDialog = new ProgressDialog(SignInView.this.getContext());
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
        }

        protected SimplerError doInBackground(Void... params) {
            Logger.e("-- doInBackground");
            // onSignInClicked always passes 0 as loginType.
            SimplerError error = LoginLogic.getInstance().signInUser(SignInView.this.getContext(), this.loginType, this.email, this.password, null);
            if (error == null) {
                SimplerUser user = LoginLogic.getInstance().getUser();
                if ((user != null) && (user.getAvatar() == null)) {
                    if (user.getImageUrl() != null) {
                        DownloadLogic.getInstance().downloadUserProfileImage(user, user.getImageUrl());
                    }
                }
            }
            return error;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.setMessage(SignInView.this.getContext().getString(R.string.Please_wait));
                this.progressDialog.show();
            }
        }

        protected void onPostExecute(SimplerError error) {
            super.onPostExecute(error);
            if (error == null) {
                this.progressDialog.dismiss();
                // With no listener set, success neither stores the opt-in choice nor reports the
                // login.
                if (SignInView.this.listener != null) {
                    boolean checked = true;
                    // A hidden share checkbox, as when remote config turns it off, counts as opted
                    // in; a visible one uses its checked state.
                    if (shareCheckBox.getVisibility() == VISIBLE) {
                        checked = shareCheckBox.isChecked();
                    }
                    OptOutLogic.getInstance().writeOptInPref(checked);
                    SignInView.this.listener.onLoginFinished("email_sign_in");
                }
            } else {
                String userMessage = error.getUserMessage(SignInView.this.getContext());
                EditText focusEditText = null;
                int errorCode = error.getErrorCode();
                // Same error-to-field mapping as ForgotPasswordTask.
                if((errorCode == 1001) || (errorCode == 1002)) {
                    focusEditText = SignInView.this.emailEditText;
                }
                showError(focusEditText, userMessage);
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Starts false until setupViews sets it, is true in sign-in mode and becomes false once
     * PasswordFadeOutListener runs; no method in the class sets it back to true after that.
     */
    boolean usePassword;
    Button signInButton;
    TextView errorTextView;

    /**
     * Fades out and is hidden along with the password fields in reset mode.
     */
    private View termsLayout;
    /**
     * Must be checked before any request is sent, in either mode.
     */
    AppCompatCheckBox privacyCheckBox;
    TextView privacyPolicyTextView;
    private EditText emailEditText;
    EditText passwordEditText;
    private OnLoginInteractionListener listener;
    /**
     * Its opt-in choice is written through OptOutLogic on a successful sign-in; it is hidden when
     * remote config says not to show it.
     */
    private AppCompatCheckBox shareCheckBox;

    /**
     * Every constructor inflates the layout through setupViews, so all child views are wired up
     * when construction returns.
     */
    public SignInView(Context context) {
        super(context);
        setupViews();
    }

    public SignInView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public SignInView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    /**
     * Compares with 0, the value of View.VISIBLE, so invisible and gone both count as not visible.
     */
    public boolean isVisible() {
        return getVisibility() == 0;
    }

    public void setListener(OnLoginInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Focuses the email field, then toggles the soft keyboard through the input method service.
     */
    public void showKeyboard() {
        this.emailEditText.requestFocus();
        ((InputMethodManager) getContext().getSystemService("input_method")).toggleSoftInput(2, 0);
    }

    /**
     * Checks the untrimmed text: fewer than 6 characters or any space fails with a message on the
     * password field. Example: "abc de" has 6 characters but fails on the space.
     */
    private boolean validatePassword() {
        String password = this.passwordEditText.getText().toString();
        String message;
        if (password.length() < 6) {
             message = getContext().getString(R.string.Password_length_should_be_at_least_6_characters);
            showError(this.passwordEditText, message);
            return false;
        }
        if (password.contains(" ")) {
             message = getContext().getString(R.string.Password_cannot_contain_spaces);
            showError(this.passwordEditText, message);
            return false;
        }
        return true;
    }

    /**
     * Uses the password field's window token; onSignInClicked calls it just before starting a
     * task.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService("input_method"))
                .hideSoftInputFromWindow(this.passwordEditText.getWindowToken(), 0);
    }

    /**
     * Order matters: findViews must run before setupSignInButton because updateSignInButton reads
     * both edit texts, and shareCheckBox must already be found before it is hidden.
     */
    private void setupViews() {
        // Inflates with the light app theme whatever the host theme is, attaching the children
        // straight to this LinearLayout.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getContext(), R.style.AppLightTheme);
        LayoutInflater.from(themeWrapper).inflate(R.layout.view_sign_in_layout, this, true);
        termsLayout = findViewById(R.id.terms_layout);
        findViews();
        setupSignInButton();
        errorTextView = ((TextView) findViewById(R.id.error_text_view));
        findViewById(R.id.signin_forgot_password).setOnClickListener(new ForgotPasswordClickListener(this));

        // usePassword is still false when setupSignInButton checks the form; with both fields
        // empty the button ends up disabled in either mode.
        usePassword = true;

        String termsText = getContext().getString(R.string.i_agree_to_the_terms_of_use_and_privacy_policy) ;
        // Remote config decides whether the share opt-in row and its checkbox appear.
        boolean showOptInCheckbox = RemoteConfigLogic.getInstance().showLoginOptInCheckbox();
        if (!showOptInCheckbox) {
            findViewById(R.id.share_data_layout).setVisibility(GONE);
            shareCheckBox.setVisibility(GONE);
        }
        privacyPolicyTextView = ((TextView) findViewById(R.id.privacy_policy_text_view));
        LoginLogic.getInstance().setPrivacyPolicySpan(getContext(), privacyPolicyTextView, termsText);
        privacyPolicyTextView.setOnClickListener(new PrivacyPolicyClickListener(this));
    }

    private void setupSignInButton() {
        this.signInButton = ((Button) findViewById(R.id.button));
        this.signInButton.setOnClickListener(new SignInClickListener(this));
        updateSignInButton();
    }

    private void findViews() {
        this.privacyCheckBox = ((AppCompatCheckBox) findViewById(R.id.privacy_checkbox));
        this.emailEditText = ((EditText) findViewById(R.id.email_edit_text));
        this.passwordEditText = ((EditText) findViewById(R.id.password_edit_text));
        this.shareCheckBox = ((AppCompatCheckBox) findViewById(R.id.share_checkbox));
        this.passwordEditText.setTypeface(Typeface.DEFAULT);
        int primaryColor = getResources().getColor(R.color.color_primary);
        int defaultColor = Color.parseColor("#303030");
        // One listener serves both fields; #303030 is the unfocused underline tint.
        EditTextFocusListener focusListener = new EditTextFocusListener(this, primaryColor, defaultColor);
        this.emailEditText.setOnFocusChangeListener(focusListener);
        this.passwordEditText.setOnFocusChangeListener(focusListener);
        // Applies the unfocused tint up front, since the focus listener only runs on a later focus
        // change.
        this.emailEditText.getBackground().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        this.passwordEditText.getBackground().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        EditText editText = this.emailEditText;
        // Each field gets its own watcher, so an edit resets the color of the field that was typed
        // in.
        editText.addTextChangedListener(new ErrorClearWatcher(editText));
        editText = this.passwordEditText;
        editText.addTextChangedListener(new ErrorClearWatcher(editText));
        this.privacyCheckBox.setOnCheckedChangeListener(new PrivacyCheckedChangeListener(this));
    }

    /**
     * Checks run in order and the first failure stops the click: terms accepted, email format,
     * then password rules only in sign-in mode. An unchecked box shows a toast and turns the
     * policy text red, which checking the box or editing either field clears.
     */
    final void onSignInClicked() {
        if (!this.privacyCheckBox.isChecked()) {
            Toast toast = Toast.makeText(getContext(), R.string.please_accept_terms_of_use_and_privacy_policy, 0);
            toast.show();
            privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red_text_color_light));
            return;
        }
        if (!validateEmail()) {
            return;
        }
        if ((this.usePassword) && (!validatePassword())) {
            return;
        }
        hideKeyboard();
        String email = this.emailEditText.getText().toString().trim();
        AsyncTask<Void, Void, SimplerError> task;
        // Sign-in mode sends the email and the trimmed password; reset mode sends the email alone.
        if (this.usePassword) {
            Log.e("Simpler", "---------------- Sign in Button CLICK");
            String password = this.passwordEditText.getText().toString().trim();
            task = new SignInTask(0, email, password);
        } else {
            task = new ForgotPasswordTask(email);

        }task.execute(new Void[0]);
    }

    /**
     * Pins the password layout's current size as its minimum so it keeps its space once its
     * children are gone, fades four views out together and leaves the mode switch to
     * PasswordFadeOutListener. Until that fade ends usePassword stays true, so a click during it
     * still signs in.
     */
    final void animatePasswordFieldsOut() {
        LinearLayout passwordLayout = (LinearLayout) findViewById(R.id.password_layout);
        passwordLayout.setMinimumHeight(passwordLayout.getHeight());
        passwordLayout.setMinimumWidth(passwordLayout.getWidth());
        int duration = getResources().getInteger( 17694720);
        View forgotPasswordView = findViewById(R.id.signin_forgot_password);
        View passwordTextView = findViewById(R.id.password_text_view);
        View instructionsTextView = findViewById(R.id.instructions_text_view);
        // Starts transparent so PasswordFadeOutListener can fade the instructions in.
        instructionsTextView.setAlpha( 0.0F);
        ObjectAnimator passwordAnimator = ObjectAnimator.ofFloat(this.passwordEditText, "alpha", new float[] { 1.0F, 0.0F });
        ObjectAnimator forgotPasswordAnimator = ObjectAnimator.ofFloat(forgotPasswordView, "alpha", new float[] { 1.0F, 0.0F });
        ObjectAnimator passwordLabelAnimator = ObjectAnimator.ofFloat(passwordTextView, "alpha", new float[] { 1.0F, 0.0F });
        ObjectAnimator termsAnimator = ObjectAnimator.ofFloat(termsLayout, "alpha", new float[] { 1.0F, 0.0F });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new ObjectAnimator[] { passwordAnimator, forgotPasswordAnimator, passwordLabelAnimator, termsAnimator });
        animatorSet.setDuration(duration);
        animatorSet.addListener(new PasswordFadeOutListener(this, forgotPasswordView, passwordTextView, instructionsTextView, duration));
        animatorSet.start();
    }

    /**
     * Enabled state and style both follow isFormComplete, with UiUtils drawing the button from the
     * primary color.
     */
    private void updateSignInButton() {
        int color = getResources().getColor(R.color.color_primary);
        boolean fieldsOK = isFormComplete();
        this.signInButton.setEnabled(fieldsOK);
        if (fieldsOK) {
            UiUtils.styleEnabledButton(this.signInButton, color);
        } else {
            UiUtils.styleDisabledButton(this.signInButton, color);
        }
    }

    /**
     * Only tests for empty fields; format rules wait for the click. Example: email "a" and
     * password "x" enable the button, then validateEmail rejects the click.
     */
    private boolean isFormComplete() {
        boolean complete = false;
        if (this.usePassword) {
            if ((!StringsUtils.isEditTextEmpty(emailEditText)) && (!StringsUtils.isEditTextEmpty(passwordEditText))) {
                complete = true;
            }
        } else {
            if (!StringsUtils.isEditTextEmpty(emailEditText)) {
                complete = true;
            }
        }
       return complete;
    }

    /**
     * Whole-string match against Android's email pattern on the untrimmed text, so an otherwise
     * valid address followed by a space is rejected.
     */
    private boolean validateEmail() {
        String emailText = this.emailEditText.getText().toString();
        String errorMsg;
        if (!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            errorMsg = getContext().getString(R.string.Please_enter_valid_email_address);
            showError(this.emailEditText, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * Each call restarts the error from transparent and fades it in, replacing any earlier
     * message. A given field turns red; with null the email field is focused but keeps its color.
     * The cursor goes to the end of the focused field's text.
     */
    private void showError(EditText editText, String message) {
        this.errorTextView.setAlpha(0.0F);
        this.errorTextView.setVisibility(View.VISIBLE);
        this.errorTextView.setText(message);
        int duration = getResources().getInteger(17694720);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.errorTextView, "alpha", new float[]{0.0F, 1.0F});
        animator.setDuration(duration);
        animator.start();
        if (editText != null) {
            editText.setTextColor(getResources().getColor(R.color.red_text_color_light));
        } else {
            editText = this.emailEditText;
        }
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }

    /** Hides the error text once its fade-out ends. */
    class ErrorFadeOutListener extends AnimatorListenerAdapter {
        private final ErrorClearWatcher watcher;

        ErrorFadeOutListener(ErrorClearWatcher watcher) {
            this.watcher = watcher;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Raised at the start so afterTextChanged does not launch another fade while this one
            // runs.
            watcher.isHidingError = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The view is gone only after the fade; showError makes it visible again and resets
            // its alpha.
            errorTextView.setVisibility(GONE);
            watcher.isHidingError = false;
        }
    }

    /** Switches the form to password reset. */
    static class ForgotPasswordClickListener implements OnClickListener {
        private final SignInView view;

        ForgotPasswordClickListener(SignInView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            // Starts the switch to reset mode; the fields are hidden only when the animation ends.
            view.animatePasswordFieldsOut();
        }
    }

    /** The policy text acts as the label of the privacy checkbox. */
    static class PrivacyPolicyClickListener implements OnClickListener {
        private final SignInView view;

        PrivacyPolicyClickListener(SignInView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            // Changing the checked state also fires PrivacyCheckedChangeListener, which clears the
            // red warning when the box becomes checked.
            view.privacyCheckBox.setChecked(!view.privacyCheckBox.isChecked());
        }
    }

    /**
     * Forwards button clicks to onSignInClicked; the button stays disabled until isFormComplete
     * passes.
     */
    static class SignInClickListener implements OnClickListener {
        private final SignInView view;

        SignInClickListener(SignInView view) {
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            view.onSignInClicked();
        }
    }

    /** Tints the focused field's underline with the primary color, the others with the default one. */
    static class EditTextFocusListener implements OnFocusChangeListener {
        private final SignInView view;
        private final int focusedColor;
        private final int defaultColor;

        EditTextFocusListener(SignInView view, int focusedColor, int defaultColor) {
            this.view = view;
            this.focusedColor = focusedColor;
            this.defaultColor = defaultColor;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Tints whichever field changed focus, so one instance serves both fields.
            v.getBackground().setColorFilter(hasFocus ? focusedColor : defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Checking the box clears the red warning on the policy text. */
    static class PrivacyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private final SignInView view;

        PrivacyCheckedChangeListener(SignInView view) {
            this.view = view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking leaves the color unchanged; only onSignInClicked turns the text red.
            if (isChecked) {
                view.privacyPolicyTextView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.subtitle_extra_light));
            }
        }
    }

    /**
     * After the password fields fade out: reset mode (email only), with the instructions faded in.
     */
    static class PasswordFadeOutListener extends AnimatorListenerAdapter {
        private final SignInView view;
        private final View forgotPasswordView;
        private final View passwordTextView;
        private final View instructionsTextView;
        private final int duration;

        PasswordFadeOutListener(SignInView view, View forgotPasswordView, View passwordTextView, View instructionsTextView, int duration) {
            this.view = view;
            this.forgotPasswordView = forgotPasswordView;
            this.passwordTextView = passwordTextView;
            this.instructionsTextView = instructionsTextView;
            this.duration = duration;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Switches to reset mode after the fade. updateSignInButton then requires only the
            // email, so a filled email with an empty password turns the button from disabled to
            // enabled.
            view.passwordEditText.setVisibility(GONE);
            forgotPasswordView.setVisibility(GONE);
            passwordTextView.setVisibility(GONE);
            view.termsLayout.setVisibility(GONE);
            view.usePassword = false;
            view.updateSignInButton();
            // The instructions fade in over the same duration as the fade-out.
            ObjectAnimator.ofFloat(instructionsTextView, "alpha", 0.0F, 1.0F).setDuration(duration).start();
        }
    }
}
