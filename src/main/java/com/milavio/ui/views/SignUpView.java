/*
 * Shows an email sign-up form with name, email and password fields, a required terms checkbox and
 * an optional data-sharing checkbox. initView inflates the layout and wires the focus tints, text
 * watchers and checkbox handlers, and the submit button stays enabled only while all three fields
 * hold text. A tap on submit checks terms, then email, then password, stops at the first failure,
 * and otherwise runs RegisterTask off the UI thread. The task's result either stores the opt-in
 * choice and notifies the listener, or shows a fading error through showError. The next edit in
 * any field fades that error out again, and errorFadeOut is the state the watchers and showError
 * share.
 */
package com.milavio.ui.views;

import android.animation.Animator;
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

import com.milavio.R;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

/**
 * Each of the three constructors runs initView once, right after the superclass constructor, so
 * every field below is set before the view can be used.
 */
public class SignUpView extends LinearLayout {
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    /**
     * The text watchers read this on every edit. It is assigned at the end of initView, which
     * works because no edit can happen before initView returns.
     */
    TextView errorTextView;
    AppCompatCheckBox privacyCheckBox;
    private AppCompatCheckBox shareCheckBox;
    private OnLoginInteractionListener loginListener;
    private Button submitButton;
    TextView privacyPolicyTextView;
    /**
     * Holds the most recent fade-out started by any field's watcher, so showError can cancel it.
     * It is null until the first fade.
     */
    private ObjectAnimator errorFadeOut;

    public SignUpView(Context context) {
        super(context);
        initView();
    }

    /**
     * True only when none of the three fields is empty, as judged by StringsUtils.isEditTextEmpty.
     * This is the only input to the submit button's enabled state.
     */
    private boolean areFieldsFilled() {
        return !StringsUtils.isEditTextEmpty(nameEditText) &&
                !StringsUtils.isEditTextEmpty(emailEditText) &&
                !StringsUtils.isEditTextEmpty(passwordEditText);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void setListener(OnLoginInteractionListener listener) {
        loginListener = listener;
    }

    /**
     * There is one instance per input field. The wrapped field is the one whose text color is
     * reset to black after an edit.
     */
    class InputTextWatcher implements TextWatcher {
        /**
         * Each field's watcher has its own flag. It is set once its fade has started and cleared
         * when the fade ends, so fast typing in one field does not stack fades.
         */
        boolean animating = false;
        private EditText editText;

        public InputTextWatcher(EditText editText) {
            super();
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: the email error is showing and the user types two letters quickly. The
            // first letter starts a fade and sets animating, and the second sees animating true
            // and starts none.
            if (errorTextView.getVisibility() == View.VISIBLE && !animating) {
                int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                ObjectAnimator oa = ObjectAnimator.ofFloat(errorTextView, "alpha", 1f, 0f);
                oa.setDuration(animTime);
                oa.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only when the fade finishes. Until then the view stays
                        // VISIBLE with falling alpha, and showError cancels the fade before
                        // showing a new message.
                        errorTextView.setVisibility(GONE);
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Stored before start so that showError can cancel whichever fade is running.
                errorFadeOut = oa;
                oa.start();
            }
            // Undoes the red color showError may have put on this field. The agreement text is
            // also reset, undoing the red that a submit without the terms checked sets.
            editText.setTextColor(Color.BLACK);
            privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(),R.color.subtitle_extra_light));

            // Every edit in any field re-checks whether all three are filled, enabling or
            // disabling submit accordingly.
            updateSubmitButton();
        }
    }

    public SignUpView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SignUpView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Puts the cursor in the name field, which findInputViews already tints as focused, then
     * forces the soft keyboard open.
     */
    public void showKeyboard() {
        nameEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private boolean validateEmail() {
        String email = emailEditText.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            String errorMsg = getContext().getString(R.string.Please_enter_valid_email_address);
            showError(emailEditText, errorMsg);
            return false;
        }
        return true;
    }

    private boolean validatePassword() {
        String passwordStr = passwordEditText.getText().toString();
        // Checks the untrimmed text in this order: "abc" fails on length, while "abc def" (7
        // characters) passes length and fails on the space. Only the first failure is reported.
        if (passwordStr.length() < 6) {
            String errorMsg = getContext().getString(R.string.Password_length_should_be_at_least_6_characters);
            showError(passwordEditText, errorMsg);
            return false;
        } else if (passwordStr.contains(" ")) {
            String errorMsg = getContext().getString(R.string.Password_cannot_contain_spaces);
            showError(passwordEditText, errorMsg);
            return false;
        }
        return true;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token identifies the window, not the field, so the password field's token serves for
        // the whole form.
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    private void initView() {
        // Wraps the context in the app's light theme, so the inflated children use that theme
        // whatever the host uses. The layout is attached directly to this view.
        LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.AppLightTheme)).inflate(R.layout.view_sign_up_layout, this, true);
        // Order matters here: setupSubmitButton calls updateSubmitButton, which reads the edit
        // texts that findInputViews sets.
        findInputViews();
        setupSubmitButton();
        errorTextView = (TextView) findViewById(R.id.error_text_view);
    }

    private void setupSubmitButton() {
        submitButton = (Button) findViewById(R.id.button);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        updateSubmitButton();
    }

    private void findInputViews() {
        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        emailEditText = (EditText) findViewById(R.id.email_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        privacyCheckBox = (AppCompatCheckBox) findViewById(R.id.privacy_checkbox);
        shareCheckBox = (AppCompatCheckBox) findViewById(R.id.share_checkbox);

        passwordEditText.setTypeface(Typeface.DEFAULT);

        final int highlightColor = getResources().getColor(R.color.color_primary);
        final int defaultColor = Color.parseColor("#303030");

        // One listener is shared by all three fields. SRC_IN recolors each field's background
        // drawable to the primary color while it is focused and to the fixed dark color otherwise.
        OnFocusChangeListener changeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                } else {
                    v.getBackground().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                }
            }
        };

        nameEditText.setOnFocusChangeListener(changeListener);
        emailEditText.setOnFocusChangeListener(changeListener);
        passwordEditText.setOnFocusChangeListener(changeListener);

        // The starting tints assume the name field begins focused, matching showKeyboard.
        nameEditText.getBackground().setColorFilter(highlightColor,PorterDuff.Mode.SRC_IN);
        emailEditText.getBackground().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        passwordEditText.getBackground().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        nameEditText.addTextChangedListener(new InputTextWatcher(nameEditText));
        emailEditText.addTextChangedListener(new InputTextWatcher(emailEditText));
        passwordEditText.addTextChangedListener(new InputTextWatcher(passwordEditText));

        String text = getContext().getString(R.string.i_agree_to_the_terms_of_use_and_privacy_policy);
        // When remote config turns the opt-in off, both the row and the checkbox are hidden.
        // onPostExecute reads the checkbox visibility to decide which opt-in value to store.
        if(!RemoteConfigLogic.getInstance().showLoginOptInCheckbox()){
            findViewById(R.id.share_data_layout).setVisibility(GONE);
            shareCheckBox.setVisibility(GONE);
        }
        privacyPolicyTextView = (TextView) findViewById(R.id.privacy_policy_text_view);
        LoginLogic.getInstance().setPrivacyPolicySpan(getContext(), privacyPolicyTextView, text);

        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking the box clears the red warning color; unchecking it leaves the
                // current color.
                if (isChecked) {
                    privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.subtitle_extra_light));
                }
            }
        });
        privacyPolicyTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the agreement text toggles the checkbox, so the text acts as its label.
                privacyCheckBox.setChecked(!privacyCheckBox.isChecked());
            }
        });
    }

    /**
     * Reached only through the submit button, which is enabled only while all fields are filled.
     * Each failed check shows its own message and returns before any registration work starts.
     */
    final void submit(){
        if (!privacyCheckBox.isChecked()) {
            Toast.makeText(getContext(), R.string.please_accept_terms_of_use_and_privacy_policy, Toast.LENGTH_SHORT).show();
            privacyPolicyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.red_text_color_light));
            return;
        }
        if (!validateEmail()) {
            return ;
        }
        if (!validatePassword()) {
            return ;
        }
        hideKeyboard();
        // The fields are trimmed only here, after validation. The email string is passed to
        // SimplerUser twice.
        String nameStr = nameEditText.getText().toString().trim();
        String emailStr = emailEditText.getText().toString().trim();
        SimplerUser user = new SimplerUser(getContext(), nameStr, emailStr, 0, emailStr);
        String passwordStr = passwordEditText.getText().toString().trim();
        // Built on the UI thread, so the task's ProgressDialog is created with this view's context
        // before execute.
        RegisterTask task = new RegisterTask(user, passwordStr);
        task.execute();
    }

    private void updateSubmitButton() {
        // The same primary color goes to both styles, and UiUtils decides how each one renders it.
        int color = getResources().getColor(R.color.color_primary);
        boolean enabled = areFieldsFilled();
        submitButton.setEnabled(enabled);
        if (enabled) {
            UiUtils.styleEnabledButton(submitButton, color);
        } else {
            UiUtils.styleDisabledButton(submitButton, color);
        }
    }

    /**
     * Runs the registration call on a background thread while a modal progress dialog covers the
     * form, then handles the result on the UI thread. A null SimplerError means success.
     */
    private class RegisterTask extends AsyncTask<Void, Void, SimplerError> {
        private SimplerUser user;
        private String password;
        private ProgressDialog progressDialog;

        public RegisterTask(SimplerUser user, String password) {
            this.user = user;
            this.password = password;

            progressDialog = new ProgressDialog(getContext());
            // Neither the back key nor a touch outside can close the dialog, so the form cannot be
            // submitted again while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected SimplerError doInBackground(Void... params) {
            // Runs off the UI thread, and the result is handed to onPostExecute.
            return LoginLogic.getInstance().registerUser(getContext(), user, password);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(getContext() == null){
                return;
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getContext().getString(R.string.Please_wait));
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(SimplerError simplerError) {
            super.onPostExecute(simplerError);
            if(getContext() == null){
                return;
            }
            boolean success = (simplerError == null);
            if (success) {
                // The dialog is dismissed on both paths: here before the listener is told, and on
                // failure after the error is shown.
                progressDialog.dismiss();
                if (loginListener != null) {
                    // opt-in counts as accepted when the checkbox is hidden
                    boolean shareDataOptInAccepted = shareCheckBox.getVisibility() != VISIBLE || shareCheckBox.isChecked();
                    // The opt-in preference is written only when a listener is set.
                    OptOutLogic.getInstance().writeOptInPref(shareDataOptInAccepted);
                    loginListener.onLoginFinished("email_sign_up");
                }
            } else {
                String errorMsg = simplerError.getUserMessage(getContext());
                EditText errorField;
                // these error codes are marked on the email field
                if(simplerError.getErrorCode() == 1001 ||
                        simplerError.getErrorCode() == 1002){
                    errorField = emailEditText;
                }else{
                    // Any other code passes null, so showError moves focus to the email field
                    // without turning its text red.
                    errorField = null;
                }
                showError(errorField, errorMsg);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Cancelling a running fade also fires its end callback, which sets GONE. That is why VISIBLE
     * must be set after the cancel, or the new message would stay hidden.
     */
    private void showError(EditText errorField, String errorMsg) {
        if (errorFadeOut != null) {
            errorFadeOut.cancel();
        }
        // Starting at alpha 0 makes every new message fade in from fully transparent, even one
        // that replaces a half-faded error.
        errorTextView.setAlpha(0f);
        errorTextView.setVisibility(VISIBLE);
        errorTextView.setText(errorMsg);
        int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        ObjectAnimator oa = ObjectAnimator.ofFloat(errorTextView, "alpha", 0f, 1f);
        oa.setDuration(animTime);
        oa.start();

        // A null field falls back to the email field for focus but is not recolored. In both cases
        // the cursor goes to the end of the focused text.
        if(errorField != null) {
            errorField.setTextColor(getResources().getColor(R.color.red_text_color_light));
        } else {
            errorField = emailEditText;
        }
        errorField.requestFocus();
        errorField.setSelection(errorField.getText().length());
    }
}
