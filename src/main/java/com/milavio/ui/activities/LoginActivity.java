/*
 * Runs the full-screen login screen, offering Facebook and Google sign-in. A button click shows
 * the progress dialog and starts a login through UserManager. The LiveData result reaches
 * handleLoginResponse, and a success posts terms acceptance before onLoginFinished runs. Google
 * sign-in goes out through startActivityForResult and comes back in onActivityResult. The firstRun
 * flag, read in onCreate, decides the header controls, what back does, and whether a finished
 * login opens the package's main screen or returns RESULT_OK to the caller.
 */
package com.milavio.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.domain.features.user.UserInteractor;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.FacebookLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.model.DataWrapper;
import com.milavio.model.remote.ApiController;
import com.milavio.model.remote.RemoteUserApi;
import com.milavio.model.requests.AcceptTermsRequest;
import com.milavio.model.responds.LoginResponse;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener, OnLoginInteractionListener {

    /**
     * Intent extra key. When it holds a non-empty string, onCreate logs a login-revealed event
     * with it, and onLoginFinished passes it to the login analytics event.
     */
    public static final String CAME_FROM = "came_from";

    /**
     * Extra keys read by setupHeader only when this is not the first run; LoginBottomSheetActivity
     * also reads SCREEN_SUBTITLE.
     */
    public static final String SCREEN_TITLE = "screen_title";
    public static final String SCREEN_SUBTITLE = "screen_subtitle";

    /**
     * Request code for the Google sign-in intent; onActivityResult matches it before parsing the
     * returned account.
     */
    public final static int RC_SIGN_IN = 414;

    /**
     * Request code; when a result with non-null data comes back under it, onActivityResult calls
     * onBackPressed.
     */
    public static final int ACTIVITY_REQ_CODE = 606;

    /**
     * Created in setupViews, so showProgressDialog and dismissProgressDialog may only run after
     * onCreate. Both helpers check isShowing, so calling either of them twice in a row is
     * harmless.
     */
    protected ProgressDialog _progressDialog;

    private Lazy<UserInteractor> userInteractor = KoinJavaComponent.inject(UserInteractor.class);

    // Social SDK callbackManager
    private CallbackManager callbackManager;
    /**
     * Set in initSocialSdks; loginWithGoogle takes its sign-in intent from here.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Copied from PackageLogic in onCreate. It picks the header controls (close button or skip
     * link), what back does, and how a finished login leaves the screen.
     */
    private boolean firstRun;
    private RelativeLayout contentLayout;

    private void onFacebookButtonClick() {
        loginWithFacebook2();
    }

    private void onGoogleButtonClick() {
        loginWithGoogle();
    }

    /**
     * Runs only after Google returned an account. The LiveData is observed with this activity as
     * lifecycle owner, so its updates follow the activity's lifecycle.
     */
    private void loginWithGoogleAccount(GoogleSignInAccount account) {
        UserManager.Companion.getInstance().loginWithGoogle(this, account).observe(this, new Observer<DataWrapper<LoginResponse>>() {
            @Override
            public void onChanged(DataWrapper<LoginResponse> loginResponseDataWrapper) {
                onGoogleLoginResult(loginResponseDataWrapper);
            }
        });
    }

    private void onGoogleLoginResult(DataWrapper<LoginResponse> data) {
        handleLoginResponse(data, "google");
    }

    private void onFacebookLoginResult(DataWrapper<LoginResponse> data) {
        handleLoginResponse(data, "facebook");
    }

    /**
     * Picks the main screen for this package: dialer and contacts both open ContactsAppActivity.
     * When no check matches, nothing starts.
     */
    private void navigateToPackageApp() {
        PackageLogic pl = PackageLogic.getInstance();
        if (pl.isDialerApp()) {
            openActivity(ContactsAppActivity.class);
        } else if (pl.isContactsApp()) {
            openActivity(ContactsAppActivity.class);
        } else if (pl.isBackupApp()) {
            openActivity(BackupAppActivity.class);
        } else if (pl.isMergeApp()) {
            openActivity(MergeAppActivity.class);
        }
    }

    /**
     * Clears the stored first-run flag before leaving. NEW_TASK with CLEAR_TASK replaces the whole
     * task, so back cannot return to the login screen.
     */
    private void openActivity(Class activityClass) {
        if (firstRun) {
            PackageLogic.getInstance().setFirstRun(false);
        }

        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left);
    }

    /**
     * Handles four cases. A non-zero resultCode toasts the server's message. A zero resultCode
     * moves on to terms acceptance and leaves the dialog up. A throwable toasts its message, or a
     * generic string when the message is null or empty. Anything else toasts a fixed text. For
     * example, resultCode 3 with message "X" shows "X" and hides the dialog.
     */
    private void handleLoginResponse(DataWrapper<LoginResponse> data, String loginMethod){
        if(data.getData() != null &&  data.getData().getResultCode() != 0){
            // Once the activity is destroyed, returns before toasting or touching the dialog.
            if(isDestroyed()) {
                return;
            }

            Toast.makeText(this, data.getData().getErrorMessage(), Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }else if(data.getData() != null && data.getData().getResultCode() == 0){
            acceptTermsAndLogin(loginMethod);
        }else if(data.getThrowable() != null){
            String errorMessage = data.getThrowable().getMessage();
            Toast.makeText(this, errorMessage == null || errorMessage.isEmpty()
                    ? getString(R.string.Something_went_wrong) : errorMessage, Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }else{
            Toast.makeText(this, "Unknown error occurs", Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }
    }

    /**
     * Sends the terms acceptance with the stored token, prefixed "bearer ". onResponse records the
     * terms version and completes login. onFailure toasts the error and hides the dialog while the
     * activity is alive.
     */
    private void acceptTermsAndLogin(final String loginMethod) {
        RemoteUserApi service = ApiController.createService(RemoteUserApi.class);
        String token = "bearer " + UserManager.Companion.getInstance().getToken();
        AcceptTermsRequest request = new AcceptTermsRequest(1);
        service.acceptTerms(token, request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Stores the same terms value that the request just sent.
                FilesUtils.saveToPreferences("terms_version", 1);
                onLoginFinished(loginMethod);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "Api error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                if (!isDestroyed()) {
                    dismissProgressDialog();
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Does nothing when either the input service or contentLayout is null.
        if (imm != null && contentLayout != null)
            imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
    }

    /**
     * When Facebook login is disabled, hides its button together with the "or" separator. The
     * progress dialog cannot be cancelled by back or by touching outside it.
     */
    private void setupViews() {

        if (FacebookLogic.INSTANCE.isFacebookEnable()) {
            findViewById(R.id.facebook_button_layout).setOnClickListener(this);
        } else {
            findViewById(R.id.facebook_button_layout).setVisibility(View.GONE);
            findViewById(R.id.text_or).setVisibility(View.GONE);
        }

        findViewById(R.id.google_login_button).setOnClickListener(this);

        ImageView iconImageView = findViewById(R.id.app_icon_imageView);
        iconImageView.setImageResource(PackageLogic.getInstance().getAppAboutIconResId());

        TextView termsTextView = findViewById(R.id.activity_terms_textView);
        StringsUtils.setPrivacyPolicySpan(this, termsTextView, getString(R.string.terms_of_use_and_privacy_policy), false);

        _progressDialog = new ProgressDialog(this);
        _progressDialog.setCancelable(false);
        _progressDialog.setCanceledOnTouchOutside(false);
        // The tint is applied in the show listener because the dialog's progress bar is looked up
        // with findViewById on the dialog, which the listener does only after the dialog is shown.
        _progressDialog.setOnShowListener(dialogInterface ->
                ((ProgressBar) _progressDialog.findViewById(android.R.id.progress)).
                        getIndeterminateDrawable().setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN));
    }

    /**
     * Must run before any login click: callbackManager receives Facebook activity results, and
     * googleSignInClient supplies the sign-in intent.
     */
    private void initSocialSdks() {
        callbackManager = CallbackManager.Factory.create();
        googleSignInClient = UserManager.Companion.getInstance().getGoogleSignInClient(this);
    }

    /**
     * b is never null here, because onCreate passes an empty bundle instead. Outside first run it
     * shows a close button and the optional title and subtitle extras. On first run it only shows
     * a lowercased skip link, and only when remote config allows it.
     */
    private void setupHeader(Bundle b) {
        if (!firstRun) {
            ImageView closeImageView = findViewById(R.id.cancel_imageView);
            closeImageView.setVisibility(View.VISIBLE);
            closeImageView.setOnClickListener(this);
            closeImageView.setBackgroundResource(ThemeUtils.getClickableBackgroundTransparentSelector());
            closeImageView.setColorFilter(ContextCompat.getColor(this, R.color.welcome_skip_text_color), android.graphics.PorterDuff.Mode.SRC_IN);

            String title = b.getString(SCREEN_TITLE, null);
            if (title != null) {
                TextView titleTextView = findViewById(R.id.title);
                titleTextView.setText(title);
            }

            String subtitle = b.getString(SCREEN_SUBTITLE, null);
            if (subtitle != null) {
                TextView subtitleTextView = findViewById(R.id.subtitle);
                subtitleTextView.setText(subtitle);
                subtitleTextView.setVisibility(View.VISIBLE);
            }

        } else {
            if (RemoteConfigLogic.getInstance().showSkipLoginButton()) {
                TextView skipView = findViewById(R.id.skip_textView);
                skipView.setOnClickListener(this);
                skipView.setVisibility(View.VISIBLE);
                skipView.setText(skipView.getText().toString().toLowerCase());
            }
        }
    }


    ///////////////   Social logins Start //////////////
    private void loginWithFacebook2() {
        // The dialog stays up until handleLoginResponse or a failure path dismisses it.
        showProgressDialog();

        // This activity is passed both as the Facebook context and as the login listener. Results
        // come back through the LiveData to onFacebookLoginResult.
        UserManager.Companion.getInstance().loginWithFacebook(this, this, callbackManager).observe(this, new Observer<DataWrapper<LoginResponse>>() {
            @Override
            public void onChanged(DataWrapper<LoginResponse> loginResponseDataWrapper) {
                onFacebookLoginResult(loginResponseDataWrapper);
            }
        });
    }

    protected void dismissProgressDialog() {
        if (_progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    protected void showProgressDialog() {
        showProgressDialog(getString(R.string.Please_wait));
    }

    protected void showProgressDialog(String message) {
        if (!_progressDialog.isShowing()) {
            _progressDialog.setMessage(message);
            _progressDialog.show();
        }
    }

    public void loginWithGoogle() {
        showProgressDialog();
        // The dialog shown above stays up until onActivityResult handles RC_SIGN_IN.
        startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result intent ends handling here, so neither the Facebook callback manager nor
        // the Google branch sees it.
        if (data == null) {
            return;
        }

        // This branch does not return, so the same result is still forwarded below.
        if (requestCode == ACTIVITY_REQ_CODE) {
            onBackPressed();
        }

        // Every non-null result reaches the Facebook callback manager whatever the request code,
        // so it decides whether the result is its own.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in did not complete; only its status
                // code is logged.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    loginWithGoogleAccount(account);
                } else {
                    if (!isDestroyed()) {
                        dismissProgressDialog();
                    }
                }
            } catch (ApiException e) {
                Logger.e("failed code = " + e.getStatusCode());
                if (!isDestroyed()) {
                    dismissProgressDialog();
                }
            }
        }
    }

    /**
     * On first run, closes this screen, logs the back action, then opens the package's main
     * screen. Otherwise it just closes with a slide-down exit animation.
     */
    @Override
    public void onBackPressed() {
        if (firstRun) {
            super.onBackPressed();
            AnalyticsUtils.onboardingUserAction(this, "login_screen_back_click");
            navigateToPackageApp();
        } else {

            super.onBackPressed();

            if (!firstRun) {
                overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
            }
        }
    }

    ///////////////   Social logins End   //////////////

    @Override
    public void onClick(View view) {
        // Dispatches by view id; the skip link takes the same path as a finished first-run login.
        switch (view.getId()) {
            case R.id.facebook_button_layout:
                onFacebookButtonClick();
                break;
            case R.id.google_login_button:
                onGoogleButtonClick();
                break;
            case R.id.cancel_imageView:
                onBackPressed();
                break;
            case R.id.skip_textView:
                onGetStartedClick();
                break;
        }
    }

    /**
     * Main entry point of the activity
     *
     * @param savedInstanceState bundle containing saved instance state (or null)
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: firstRun must be read before setupHeader, and setupViews creates the
        // dialog that later calls need.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_socieal_only);
        getWindow().setBackgroundDrawableResource(ThemeUtils.getScreenBackgroundColor());

        setActivityColors();

        firstRun = PackageLogic.getInstance().isFirstRun();


        Bundle b = getIntent().getExtras();
        if (b != null) {
            String cameFrom = b.getString(CAME_FROM, null);
            if (cameFrom != null && !cameFrom.isEmpty()) {
                AnalyticsUtils.loginRevealed(this, cameFrom, "full_screen");
            }
        }

        setupViews();
        initSocialSdks();
        // An empty bundle stands in for missing extras so setupHeader can read keys without null
        // checks.
        setupHeader(b != null ? b : new Bundle());


    }

    /**
     * Opens the main screen. On first run it also logs completed_login for a social user and
     * skip_click for anyone else.
     */
    @Override
    public void onGetStartedClick() {
        navigateToPackageApp();
        if (firstRun) {
            AnalyticsUtils.onboardingUserAction(this, UserManager.Companion.getInstance().isSocialUser() ? "completed_login" : "skip_click");
        }
    }

    /**
     * Logs the login with its source. On first run it then goes through onGetStartedClick;
     * otherwise it returns RESULT_OK and finishes with a slide-down.
     */
    @Override
    public void onLoginFinished(String loginSource) {
        Logger.e("LoginActivity onLoginFinished");
        AnalyticsUtils.login(this, getIntent().getStringExtra(CAME_FROM), loginSource, "full_screen");

        if (firstRun) {
            onGetStartedClick();
        } else {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        hideKeyboard();
    }
}
