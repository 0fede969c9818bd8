/*
 * Shows login as a bottom sheet over the calling screen, with Facebook and Google sign-in. Google
 * goes through Credential Manager, and when the device has no Google account the system
 * add-account flow runs first and then retries. Login results go to handleLoginResult, which
 * either resets the sheet so the user can retry or accepts terms and then finishes. On success it
 * sets RESULT_OK and dismisses the sheet; the dismiss listener then calls onBackPressed, which
 * closes the activity. The sheet is made non-cancelable while a login runs, and resetSheet makes
 * it cancelable again.
 */
package com.milavio.ui.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetCustomCredentialOption;
import androidx.credentials.exceptions.GetCredentialException;

import com.facebook.CallbackManager;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.interfaces.OnLoginInteractionListener;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.UserManager;
import com.milavio.logic.social.GoogleLoginHelper;
import com.milavio.model.DataWrapper;
import com.milavio.model.remote.ApiController;
import com.milavio.model.remote.RemoteUserApi;
import com.milavio.model.requests.AcceptTermsRequest;
import com.milavio.model.responds.LoginResponse;
import com.milavio.ui.views.LoginBottomSheetView;
import com.milavio.ui.views.SimplerBottomSheet;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginBottomSheetActivity extends BaseActivity implements LoginBottomSheetView.LoginBottomSheetViewClickListener, OnLoginInteractionListener {

    public static final int LOGIN_TO_REVEAL_ID_REF_CODE = 607;

    public static final String EXTRA_CAME_FROM = "extra_came_from";
    /**
     * Extra holding a string resource id, used only when the SCREEN_SUBTITLE extra is missing or
     * empty. The resource is formatted with the app name.
     */
    public static final String EXTRA_SUBTITLE_TEXT_RES_ID = "extra_subtitle_text_res_id";

    public static final int RESULT_REQUEST_CODE = 100;

    /**
     * Cancelable is turned off when a login starts and turned back on by resetSheet.
     */
    private SimplerBottomSheet bottomSheet;
    private LoginBottomSheetView bottomSheetView;

    // Social SDK callbackManager
    private CallbackManager callbackManager;

    /**
     * Created in onCreate and used for every Google credential request.
     */
    private CredentialManager credentialManager;

    /**
     * RESULT_OK is set before the sheet is dismissed, because the dismissal leads through
     * onBackPressed to the activity closing. The analytics event is logged only for a non-empty
     * came-from extra.
     */
    private void finishLoginWithMethod(String loginSource) {
        setResult(RESULT_OK);
        Logger.e("LoginBottomSheetActivity onLoginFinished");

        Bundle b = getIntent().getExtras();
        if (b != null) {
            String cameFrom = b.getString(EXTRA_CAME_FROM, null);
            if (cameFrom != null && !cameFrom.isEmpty()) {
                AnalyticsUtils.login(this, cameFrom, loginSource, "bottom_panel");
            }
        }

        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                bottomSheet.dismissSheet();
            }
        });
    }

    /**
     * Puts the sheet back into its usable state so the user can pick a login method again.
     */
    private void onCredentialFailed(GetCredentialException e) {
        Logger.e("Credential Manager Sign-In failed: " + e.getMessage());
        resetSheet();
    }

    /**
     * Turns the returned credential's data into a Google ID token credential and logs in with its
     * ID token. The LiveData is observed with this activity as lifecycle owner.
     */
    private void handleCredentialResponse(GetCredentialResponse result) {
        Credential credential = result.getCredential();
        GoogleIdTokenCredential googleCred = GoogleIdTokenCredential.createFrom(credential.getData());

        UserManager.Companion.getInstance().loginWithGoogle(this, googleCred.getIdToken()).observe(this, this::onGoogleLoginResult);
    }

    private void onGoogleLoginResult(DataWrapper<LoginResponse> data) {
        handleLoginResult(data, "google");
    }

    private void onFacebookLoginResult(DataWrapper<LoginResponse> data) {
        handleLoginResult(data, "facebook");
    }

    /**
     * A throwable's message is toasted first in every case. After that, a zero resultCode moves on
     * to terms acceptance, and every other case resets the sheet. For example, a throwable with no
     * data shows a long toast and then resets.
     */
    private void handleLoginResult(DataWrapper<LoginResponse> data, String loginMethod) {

        if(data.getThrowable() != null){
            Toast.makeText(this, data.getThrowable().getMessage(), Toast.LENGTH_LONG).show();
        }

        if(data.getData() != null &&  data.getData().getResultCode() != 0){
            // Once the activity is destroyed, returns without resetting the sheet.
            if(isDestroyed()) {
                return;
            }
            resetSheet();
        }else if(data.getData() != null && data.getData().getResultCode() == 0){
            acceptTermsAndFinish(loginMethod);
        }else if(data.getThrowable() != null){
            resetSheet();
        }else{
            resetSheet();
        }
    }

    private void resetSheet() {
        bottomSheetView.showContentLayout();
        bottomSheet.setCancelable(true);
    }

    /**
     * A response outside the 2xx range toasts its status code and resets the sheet. Only a
     * successful response stores the terms version and finishes.
     */
    private void acceptTermsAndFinish(final String loginMethod) {
        RemoteUserApi service = ApiController.createService(RemoteUserApi.class);
        String token = "bearer " + UserManager.Companion.getInstance().getToken();
        AcceptTermsRequest request = new AcceptTermsRequest(1);
        service.acceptTerms(token, request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(LoginBottomSheetActivity.this, "Api error: " + response.code(), Toast.LENGTH_SHORT).show();
                    resetSheet();
                    return;
                }
                FilesUtils.saveToPreferences("terms_version", 1);
                finishLoginWithMethod(loginMethod);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(LoginBottomSheetActivity.this, "Api error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                resetSheet();
            }
        });
    }

    /**
     * Main entry point of the activity
     *
     * @param savedInstanceState bundle containing saved instance state (or null)
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // callbackManager and bottomSheet must exist before LoginBottomSheetView is built and
        // shown, since the view takes the sheet and logins use the manager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_bottom_sheet);

        setActivityColors();

        callbackManager = CallbackManager.Factory.create();

        bottomSheet = (SimplerBottomSheet) findViewById(R.id.bottomsheet);

        credentialManager = CredentialManager.create(this);

        String subtitle = null;
        // Any error while reading the extra is swallowed, leaving subtitle null so that the
        // fallback below applies.
        try { subtitle = getIntent().getStringExtra(LoginActivity.SCREEN_SUBTITLE); } catch (Throwable t) { }
        if (StringsUtils.isNullOrEmpty(subtitle)) {
            // Falls back to a default string when the extra is absent; the app name fills the
            // resource's format argument.
            int subtitleResId = getIntent().getIntExtra(EXTRA_SUBTITLE_TEXT_RES_ID, R.string.Your_phone_just_got_Simpler);
            subtitle = getResources().
                    getString(subtitleResId, PackageLogic.getInstance().getAppName(this));
        }
        bottomSheetView = new LoginBottomSheetView(this, subtitle, bottomSheet, this);

        showBottomSheet();


        Bundle b = getIntent().getExtras();
        if (b != null) {
            String cameFrom = b.getString(EXTRA_CAME_FROM, null);
            if (cameFrom != null && !cameFrom.isEmpty()) {
                AnalyticsUtils.loginRevealed(this, cameFrom, "bottom_panel");
            }
        }
    }

    /**
     * Starts the system flow for adding a com.google account; its callback runs on the main
     * looper.
     */
    private void addGoogleAccount() {
        AccountManager accountManager = AccountManager.get(this);
        AccountManagerCallback<Bundle> accountManagerCallback = future -> onAccountAdded(future);

        accountManager.addAccount(
                "com.google",
                null,
                null,
                null,
                this,
                accountManagerCallback,
                new Handler(Looper.getMainLooper())
        );
    }

    /**
     * getResult throws when adding the account fails or is cancelled, which toasts and resets the
     * sheet. A result without an account name starts neither sign-in nor a reset.
     */
    private void onAccountAdded(AccountManagerFuture<Bundle> accountManagerFuture) {
        try {
            Bundle result = accountManagerFuture.getResult();
            if (result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                Toast.makeText(this, "Account added: " + accountName, Toast.LENGTH_SHORT).show();
                signInWithGoogleCredentials();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Account addition failed", Toast.LENGTH_SHORT).show();
            resetSheet();
        }
    }

    /**
     * With no Google account on the device, hands off to addGoogleAccount and returns;
     * onAccountAdded calls back here after an account is added. Otherwise it builds a request from
     * the helper's custom option for this package's client id.
     */
    private void signInWithGoogleCredentials(){

        AccountManager accountManager = AccountManager.get(this);

        // Without a Google account on the device, ask the user to add one first
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length == 0) {
            addGoogleAccount();
            return;
        }

        String clientId = PackageLogic.getInstance().getGoogleClientId(this);

        new GoogleLoginHelper().getSignInOption(clientId);

        GetCustomCredentialOption customProvider = new GoogleLoginHelper().getGoogleSignInOption(clientId);

        GetCredentialRequest request = (new GetCredentialRequest.Builder())
                .addCredentialOption(customProvider)
                .build();

        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback = new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse result) {
                handleCredentialResponse(result);
            }

            @Override
            public void onError(GetCredentialException e) {
                onCredentialFailed(e);
            }
        };

        // Results come back on the main executor, so the callbacks can touch views directly; the
        // null argument means no cancellation signal is passed.
        credentialManager.getCredentialAsync(this, request,null, ContextCompat.getMainExecutor(this), callback);
    }

    @Override
    public void onEmailLoginFinished(String loginSource) {

    }

    @Override
    public void onGetStartedClick() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the Facebook callback manager; Google sign-in here does
        // not go through activity results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While the sheet is visible, back only dismisses it. The dismiss listener then calls back
     * again, the sheet is now hidden, and the activity closes with no transition. If
     * super.onBackPressed throws, finish is called instead.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
            bottomSheet.dismissSheet();
        } else {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                finish();
            }
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Left empty; this activity completes logins through finishLoginWithMethod.
     */
    @Override
    public void onLoginFinished(String loginSource) {
    }

    @Override
    public void onFacebookLoginClick() {
        // Making the sheet non-cancelable keeps it from being dismissed while the Facebook login
        // is running; resetSheet undoes this.
        bottomSheet.setCancelable(false);
        UserManager.Companion.getInstance().loginWithFacebook(this, this, callbackManager).observe(this, this::onFacebookLoginResult);
    }

    @Override
    public void onGoogleLoginClick() {
        bottomSheet.setCancelable(false);
        signInWithGoogleCredentials();
    }

    /**
     * The listener is registered before the sheet appears, so every dismissal leads into
     * onBackPressed. Showing is posted so it runs after the current message, such as onCreate, has
     * finished.
     */
    public void showBottomSheet() {
        bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {

            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                onBackPressed();
            }
        });
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                bottomSheet.showWithSheetView(bottomSheetView);
            }
        });
    }
}
