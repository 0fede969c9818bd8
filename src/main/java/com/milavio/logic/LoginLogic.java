/*
 * Manages the app's account session: registration, sign-in and password reset against the app
 * server, plus Facebook and Google sign-in flows that end in the same server sign-in. A successful
 * sign-in builds a SimplerUser holding the server token, saves it through FilesUtils and caches it
 * in currentUser, so later getUser, getToken and isUserLoggedIn calls read the cache or the saved
 * file. Social flows run their network calls on AsyncTasks: they first try signInUser and fall
 * back to registerUser when the server reports an unknown user, then report through
 * SocialLoginListener or call onLoginCompleted. Logout clears the saved user, refreshes caller id,
 * cancels silent backup and posts a LoginEvent(false).
 */
package com.milavio.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.events.LoginEvent;
import com.milavio.ui.activities.WebActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;
import com.milavio.utils.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This logic handles all registration and login stuff
 */
public class LoginLogic extends BaseLogic {

    /**
     * Single shared instance; killLogic resets it to null so the next getInstance call builds a
     * fresh object whose user cache is empty and is reloaded from file on demand.
     */
    private static LoginLogic instance;

    /**
     * These values are compared against SimplerUser.getRegistrationType(); registerUser also tests
     * the literal 0, which equals LOGIN_TYPE_SIMPLER.
     */
    public static final int LOGIN_TYPE_SIMPLER = 0;
    public static final int LOGIN_TYPE_FACEBOOK = 1;
    public static final int LOGIN_TYPE_GOOGLE = 2;

    /**
     * In-memory copy of the signed-in user. It is filled lazily by getUser or directly by
     * signInUser, and cleared by logout.
     */
    private SimplerUser currentUser;

    private final int timeout = 400;

    private LoginLogic() {
    }

    /**
     * Lazily creates the instance on first call without synchronization, so it relies on being
     * reached from one thread at a time.
     */
    public static LoginLogic getInstance() {
        if (instance == null)
            instance = new LoginLogic();
        return instance;
    }

    /**
     * In the flows shown here, onSuccess receives the provider name "facebook" or "google" rather
     * than an auth token, because RegisterUserTask forwards the type string as its token.
     */
    public interface SocialLoginListener {
        void onSuccess(String token);

        void onError(String errorMessage);

        void onCancel();
    }

    @Override
    public void killLogic() {
        // Drops the singleton only; the saved user file is untouched, so a later instance still
        // sees the user as logged in.
        instance = null;
    }

    /**
     * Checks if needs to send app details to server
     * and if yes, sends them
     *
     * @param context got context for needed info
     */
    public void checkSendAppDetails(Context context) {
        try {
            // Details are only sent for a logged-in user with a token, because the token goes
            // inside the request body. Any failure here or below is swallowed, so callers never
            // see an error.
            if (!isUserLoggedIn())
                return;

            String token = getToken();
            if (token == null)
                return;

            SettingsLogic settingsLogic = SettingsLogic.getInstance();

            String appVersion = settingsLogic.getSimplerVersion(context);
            // The last versions that the server accepted are kept in preferences and default to
            // "0", so on first run any real version compares as newer.
            Integer appVerServerCompare = StringsUtils.versionCompare(appVersion, FilesUtils.getStringFromPreferences("last_version_in_server", "0"));

            String osVersion = Build.VERSION.RELEASE;
            Integer androidVerCompare = StringsUtils.versionCompare(osVersion, FilesUtils.getStringFromPreferences("last_android_os_version_in_server", "0"));

            // Sends only when StringsUtils.versionCompare returns 1 for the app version or the OS
            // version, meaning the stored value is behind. Equal versions send nothing.
            if (appVerServerCompare == 1 || androidVerCompare == 1) {
                // The network call is synchronous, so it is wrapped in a background task to keep
                // it off the UI thread; the outer method returns before the request finishes.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // ANDROID OS VERSIONS
                            // ANDROID 4.0 - VERSION CODE - 14
                            // ANDROID 4.1 - VERSION CODE - 16
                            // ANDROID 4.2 - VERSION CODE - 17
                            // ANDROID 4.3 - VERSION CODE - 18
                            // ANDROID 4.4 - VERSION CODE - 19
                            // ANDROID 5.0 - VERSION CODE - 21
                            // ANDROID 6.0 - VERSION CODE - 23
                            // ANDROID 7.0 - VERSION CODE - 24

                            OkHttpClient client = new OkHttpClient();
                            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                            JSONObject jsonParams = new JSONObject();
                            // Authentication is carried as a "token" field in the JSON body here,
                            // unlike updateUserInfoInServer, which uses a header.
                            jsonParams.put("token", token);

                            JSONObject dataObj = new JSONObject();
                            dataObj.put("app_version", appVersion);
                            dataObj.put("app_platform", "android");
                            dataObj.put("app_os", osVersion);
                            jsonParams.put("data", dataObj);

                            Logger.d("device updateData json: " + dataObj.toString());

                            RequestBody body = RequestBody.create(mediaType, jsonParams.toString());
                            Request request = new Request.Builder()
                                    .url(UrlUtils.getUpdateUserDataUrl())
                                    .addHeader("ClientAppKey", "ANDROID_TESTS")
                                    .put(body)
                                    .build();

                            Response response = client.newCall(request).execute();

                            String stringResponse = response.body().string();
                            Logger.w("response: " + stringResponse);
                            JSONObject jsonResponse = new JSONObject(stringResponse);

                            // Preferences are updated only on a success reply. A failed or
                            // unparsable reply leaves them unchanged, so the next
                            // checkSendAppDetails call retries.
                            boolean success = jsonResponse.getBoolean("success");
                            if (success) {
                                FilesUtils.saveInPreferences("last_version_in_server", appVersion);
                                FilesUtils.saveInPreferences("last_android_os_version_in_server", osVersion);
                            }

                        } catch (Exception ignored) {
                        }
                        return null;
                    }
                }.execute();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a forgot-password request for the given email
     *
     * @param email the email of the account
     * @return null if the server sent success response,
     * SimplerError in other cases
     */
    public SimplerError forgotPassword(String email) {
        // Runs a synchronous OkHttp call, so it must be called from a background thread; Android
        // rejects network access on the main thread.
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(UrlUtils.getForgotPasswordUrl(email))
                    .addHeader("ClientAppKey", "ANDROID_TESTS")
                    .get()
                    .build();

            Response response = client.newCall(request).execute();

            String stringResponse = response.body().string();
            Logger.w("response: " + stringResponse);
            JSONObject jsonResponse = new JSONObject(stringResponse);

            boolean success = jsonResponse.getBoolean("success");
            // A null return means success; any other reply is turned into a SimplerError by
            // ServerLogic from the JSON body.
            if (success)
                return null;

            ServerLogic serverLogic = ServerLogic.getInstance();
            return serverLogic.createSimplerError(jsonResponse);

        } catch (Exception e) {
            // Network, parse or missing-"success" failures all collapse into SimplerError(-1, -1),
            // the same generic error the other server methods return.
            e.printStackTrace();
            // other errors
            return new SimplerError(-1, -1);
        }
    }

    /**
     * @param context got context for needed info
     * @return GoogleSignInClient object with customized options
     */
    @NonNull
    public GoogleSignInClient getGoogleSignInClient(Context context) {

        String serverClientId = PackageLogic.getInstance().getGoogleClientId(context);

        // requestIdToken makes the signed-in GoogleSignInAccount carry an ID token for the server
        // client id; GoogleLoginTask sends that token as the password to signInUser.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

        return GoogleSignIn.getClient(context, gso);
    }

    /**
     * @return the authentication token if the user is logged-in
     */
    public String getToken() {
        // Reads through getUser, so it may load the user from file on first use. It returns null
        // both when there is no user and when the user has no token.
        SimplerUser simplerUser = getUser();
        if (simplerUser != null && simplerUser.getToken() != null)
            return simplerUser.getToken();

        return null;
    }

    /**
     * @return the current logged in user
     */
    public SimplerUser getUser() {
        // Loads from file only while the cache is empty. If the file holds no SimplerUser, the
        // cache stays null and the file is read again on the next call.
        if (currentUser == null) {
            Object object = FilesUtils.loadSimplerUserFromFile();
            if (object instanceof SimplerUser)
                currentUser = (SimplerUser) object;
        }
        return currentUser;
    }

    /**
     * @return the full name of the current user, or an empty string if there is no user
     */
    public String getUserFullName() {
        SimplerUser user = getUser();
        if (user == null)
            return "";

        return user.getFullName();
    }

    /**
     * @return the initials of the user name
     * first letter is for first name and second is for last name
     */
    public String getUserInitials() {
        // Reads the currentUser field directly instead of calling getUser, so it returns "" until
        // something has loaded or set the user.
        String initials = "";

        if (currentUser != null) {
            String firstName = currentUser.getFirstName();
            String lastName = currentUser.getLastName();
            String fullName = currentUser.getFullName();

            // With first name "anna" and last name "lee" this yields "al", upper-cased to "AL". If
            // either name part is null or empty, the full name is handed to
            // StringsUtils.getNameInitials instead.
            if (firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty()) {
                initials += firstName.charAt(0);
                initials += lastName.charAt(0);

            } else {
                initials = StringsUtils.getNameInitials(fullName);
            }
        }

        return initials.toUpperCase();
    }

    /**
     * @return true only if the user is logged in with a token
     */
    public boolean isUserLoggedIn() {
        // Logged-in status is derived solely from the presence of a token; a stored user without a
        // token counts as logged out.
        String token = getToken();
        return token != null;
    }

    /**
     * Called after user is logged in (signed in with facebook account / signed in with registration form)
     *
     * @param context got context for needed info
     */
    public void onLoginCompleted(Context context) {
        // Subscribers are notified first; the backup, app-details and avatar steps below all run
        // asynchronously or schedule work, so the method returns quickly.
        LoginEvent loginEvent = new LoginEvent(true);
        EventBus.getDefault().post(loginEvent);

        // With the opt-in preference set, a silent backup job is scheduled; otherwise the opt-out
        // path is applied with a null argument.
        if (OptOutLogic.getInstance().readOptInPref()) {
            BackupLogic.getInstance().scheduleSilentBackupJob(context, true);
        } else {
            OptOutLogic.getInstance().optOut(null);
        }

        checkSendAppDetails(context);

        // Uploads the stored avatar only if the user object currently has one.
        syncAvatar();
    }

    /**
     * Opens privacy policy page
     *
     * @param context got context for needed info
     */
    public void onPrivacyPolicyClick(Context context) {
        // The intent is built with the application context but started with the given context, so
        // the caller's context decides the task the page opens in.
        Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
        String url = "http://www.app-site.example/privacy-policy";
        intent.putExtra(WebActivity.URL_KEY, url);
        intent.putExtra(WebActivity.TITLE_KEY, context.getString(R.string.privacy_policy));
        context.startActivity(intent);
    }

    /**
     * Registers the given user to the server
     *
     * @param context  got context for needed info
     * @param user     the user to register
     * @param password the password.
     *                 if registered using the registration form it is the user typed password
     *                 if registered using facebook it will be the facebook token
     *                 if registered using google it will be the google token
     * @return SimplerError with error data
     * returns null if registration success
     */
    public SimplerError registerUser(Context context, SimplerUser user, String password) {
        Logger.i("register user...");
        JSONObject jsonParams = new JSONObject();
        try {
            // The registration type is sent as-is and reused below to choose the sign-in path
            // after the server replies.
            int registrationType = user.getRegistrationType();

            jsonParams.put("registration_type", registrationType);

            String username = user.getUsername();
            // Null username and password become empty strings, so both keys are always present in
            // the request. The optional fields below are omitted entirely when null or empty.
            username = username != null ? username : "";
            jsonParams.put("username", username);

            password = password != null ? password : "";
            jsonParams.put("password", password);

            String email = user.getEmail();
            if (email != null && !email.isEmpty())
                jsonParams.put("email", email);

            String fullName = user.getFullName();
            if (fullName != null && !fullName.isEmpty())
                jsonParams.put("full_name", fullName);

            String firstName = user.getFirstName();
            if (firstName != null && !firstName.isEmpty())
                jsonParams.put("first_name", firstName);

            String lastName = user.getLastName();
            if (lastName != null && !lastName.isEmpty())
                jsonParams.put("last_name", lastName);

            String birthDate = user.getBirthDate();
            if (birthDate != null && !birthDate.isEmpty())
                jsonParams.put("birth_date", birthDate);

            String language = user.getLanguage();
            if (language != null && !language.isEmpty())
                jsonParams.put("language", language);

            String country = user.getCountry();
            if (country != null && !country.isEmpty())
                jsonParams.put("country", country);

            String phoneNumber = user.getPhoneNumber();
            if (phoneNumber != null && !phoneNumber.isEmpty())
                jsonParams.put("phone_number", phoneNumber);

            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, jsonParams.toString());
            Request request = new Request.Builder()
                    .url(UrlUtils.getRegistrationUrl())
                    .addHeader("ClientAppKey", "ANDROID_TESTS")
                    .put(body)
                    .build();

            // Blocking call; callers such as RegisterUserTask run this method on a background
            // thread.
            Response response = client.newCall(request).execute();

            int code = response.code();
            // Any status of 300 or above is reported to analytics with the HTTP reason phrase, but
            // parsing still continues because the body may hold a JSON error.
            if (code >= 300) {
                String message = response.message();
                AnalyticsUtils.registerError(context, code, message);
            }

            String stringResponse = response.body().string();
            Logger.w("response: " + stringResponse);
            JSONObject jsonResponse = new JSONObject(stringResponse);

            // A body with a "message" but no "success" is reported as well. The getBoolean call
            // that follows then throws, and the catch returns the generic error.
            if (!jsonResponse.has("success") && jsonResponse.has("message")) {
                String serverMessage = jsonResponse.getString("message");
                if (serverMessage != null && !serverMessage.isEmpty())
                    AnalyticsUtils.registerError(context, code, serverMessage);
            }

            boolean success = jsonResponse.getBoolean("success");
            if (success) {
                // On success the user is signed in right away with the same credentials, so the
                // returned value is really the sign-in result, and the user's avatar is carried
                // into the saved user.
                return signInUser(context, registrationType, username, password, user.getAvatar());
            } else {
                int errorCode = -1;
                // isNull is true for a missing key as well as an explicit null, so a reply without
                // error_code keeps -1.
                if (!jsonResponse.isNull("error_code")) {
                    errorCode = jsonResponse.getInt("error_code");
                }
                // For error code 1001 on any non-form registration (Facebook or Google), a sign-in
                // is attempted with the email as the username instead of returning the error.
                if (errorCode == 1001 && registrationType != 0) {
                    return signInUser(context, registrationType, email, password, user.getAvatar());
                } else {
                    ServerLogic serverLogic = ServerLogic.getInstance();
                    return serverLogic.createSimplerError(jsonResponse);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // other errors
            return new SimplerError(-1, -1);
        }
    }

    /**
     * Saves the given user
     *
     * @param user the user to save
     */
    public void saveUser(SimplerUser user) {
        // Passing null is how logout clears the stored user.
        FilesUtils.saveSimplerUser(user);
    }

    /**
     * Sets privacy policy text span
     *
     * @param context               got context for needed info
     * @param textView              the TextView to set text span
     * @param privacyPolicySentence the sentence to set as text
     */
    public void setPrivacyPolicySpan(Context context, TextView textView, String privacyPolicySentence) {

        // Spans are applied to a copy of the given sentence, so the clickable ranges match the
        // text that is finally shown.
        SpannableStringBuilder ssb = new SpannableStringBuilder(privacyPolicySentence);

        String termsOfUse = context.getString(R.string.Terms_of_use);
        ClickableSpan torClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openTermsOfUse(context);
            }
        };
        // Terms of use and privacy policy are matched separately; a phrase missing from the
        // sentence simply gets no link.
        setClickableSpan(ssb, privacyPolicySentence, termsOfUse, torClickableSpan);

        String privacyPolicy = context.getString(R.string.privacy_policy);
        ClickableSpan ppClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onPrivacyPolicyClick(context);
            }
        };
        setClickableSpan(ssb, privacyPolicySentence, privacyPolicy, ppClickableSpan);

        textView.setText(ssb);
        // LinkMovementMethod is what makes ClickableSpan taps reach onClick; without it the text
        // renders but does not react.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight color of 0 is fully transparent, so tapping a link shows no selection
        // background.
        textView.setHighlightColor(0);
    }

    /**
     * Sign In the user
     *
     * @param context          got context for needed info
     * @param registrationType the registration type (form/Facebook/Google)
     * @param username         the username used in the registration
     * @param password         the password used in the registration
     * @param avatar           the user avatar image
     * @return SimplerError with error data
     * returns null if sign-in success
     */
    public SimplerError signInUser(Context context, int registrationType, String username, String password, Bitmap avatar) {
        JSONObject jsonParams = new JSONObject();
        try {
            // For social logins the password field carries the provider token: the Facebook access
            // token or the Google ID token.
            jsonParams.put("registration_type", registrationType);
            jsonParams.put("username", username);
            jsonParams.put("password", password);

            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, jsonParams.toString());
            Request request = new Request.Builder()
                    .url(UrlUtils.getSignInUrl())
                    .addHeader("ClientAppKey", "ANDROID_TESTS")
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();

            int code = response.code();
            // Errors of status 300 or above are reported as login errors; the body is still parsed
            // afterwards.
            if (code >= 300) {
                String message = response.message();
                AnalyticsUtils.loginError(context, code, message);
            }

            String stringResponse = response.body().string();
            // the response body holds the auth token, so only the code is logged
            Logger.w("response code: " + code);
            // A non-JSON body throws here, and the catch turns it into a SimplerError carrying the
            // exception message.
            JSONObject jsonResponse = new JSONObject(stringResponse);

            if (!jsonResponse.has("success") && jsonResponse.has("message")) {
                String serverMessage = jsonResponse.getString("message");
                if (serverMessage != null && !serverMessage.isEmpty())
                    AnalyticsUtils.loginError(context, code, serverMessage);
            }

            // A missing "success" key throws JSONException, which lands in the generic error path
            // below.
            boolean success = jsonResponse.getBoolean("success");
            if (success) {
                String token = jsonResponse.getString("token");
                JSONObject jsonUser = jsonResponse.getJSONObject("user");
                // Each optional profile field becomes null when absent or JSON null; first and
                // last names are set on the user only when non-null.
                String firstName = jsonUser.isNull("first_name") ? null : jsonUser.getString("first_name");
                String lastName = jsonUser.isNull("last_name") ? null : jsonUser.getString("last_name");
                String fullName = jsonUser.isNull("full_name") ? null : jsonUser.getString("full_name");
                String imageUrl = jsonUser.isNull("image_url") ? null : jsonUser.getString("image_url");
                // The sign-in username is passed in two constructor positions; the server's full
                // name comes from the reply, and the avatar comes from the caller.
                SimplerUser user = new SimplerUser(context, fullName, username, registrationType, username);
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    user.setImageUrl(imageUrl);
                }
                if (firstName != null) {
                    user.setFirstName(firstName);
                }
                if (lastName != null) {
                    user.setLastName(lastName);
                }
                user.setToken(token);
                user.setAvatar(avatar);
                // The user is written to storage before it is cached, so a fresh instance created
                // after killLogic finds the same user.
                saveUser(user);
                currentUser = user;
                // refresh caller id setting
                CallerIdLogic.getInstance().refreshCallerIdEnabled();
                // Crash and analytics reports are tagged with the username and the email stored on
                // the new user.
                setUserIdentity(user.getUsername(), user.getEmail());

                return null;

            } else {
                ServerLogic serverLogic = ServerLogic.getInstance();
                return serverLogic.createSimplerError(jsonResponse);
            }

        } catch (Exception e) {
            // Unlike the other server methods, the generic error here keeps the exception message
            // as its developer message.
            e.printStackTrace();
            // other errors
            SimplerError simplerError = new SimplerError(-1, -1);
            simplerError.setDeveloperErrorMessage(e.getMessage());
            return simplerError;
        }
    }

    /**
     * Logout a Facebook / Google user from the app
     */
    public void signOut() {
        // Uses the currentUser field without loading it, so the user must already be cached. A
        // LOGIN_TYPE_SIMPLER user matches neither branch and nothing is cleared here.
        if (currentUser.getRegistrationType() == LOGIN_TYPE_FACEBOOK) {
            if (FacebookSdk.isInitialized())
                LoginManager.getInstance().logOut();

            logout();

        } else if (currentUser.getRegistrationType() == LOGIN_TYPE_GOOGLE) {
            // The Google path logs out only after Google sign-out completes, inside
            // signOutGoogle's listener.
            signOutGoogle();
        }
    }

    /**
     * Starts Facebook login flow
     *
     * @param context         the app context for needed functions
     * @param activity        the activity to start facebook login flow from
     *                        and it needed for the facebook LoginManager
     *                        to show the login pop - up
     * @param callbackManager the callback manager to register the facebook login callback to
     * @param listener        the SocialLoginListener
     */
    public void startFacebookLogin(final Context context, Activity activity, CallbackManager callbackManager, final SocialLoginListener listener) {
        // Any existing session is ended first, so a Facebook login always replaces the current
        // user.
        if (isUserLoggedIn())
            signOut();

        List<String> facebookPermissions = Arrays.asList("public_profile", "email", "user_friends");
        // The login UI starts here, and its result comes back through the callback manager once
        // the activity passes onActivityResult to it, so registering the callback afterwards still
        // receives it.
        LoginManager.getInstance().logInWithReadPermissions(activity, facebookPermissions);

        // Success hands the access token on to the Graph profile request; cancel and error go
        // straight to the listener, which may be null.
        FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fetchFacebookProfile(context, loginResult, listener);
            }

            @Override
            public void onCancel() {
                if (listener != null)
                    listener.onCancel();
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onError(context.getString(R.string.Login_Failed));
            }
        };

        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
    }

    /**
     * Starts google login flow
     *
     * @param context the app context for needed functions
     * @param account the google account to login to the app from
     * @param listener the SocialLoginListener
     */
    public void startGoogleLogin(Context context, GoogleSignInAccount account, SocialLoginListener listener) {
        // Runs on the thread pool executor, so it can overlap other AsyncTasks instead of waiting
        // in the default serial queue.
        new GoogleLoginTask(context, account, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates the current logged in user name and image to the server
     *
     * @param imageType the user avatar image type, 2 - no need to update image
     * @param image     the bitmap image
     * @return true if success to update the image in the server, false in otherwise
     */
    public boolean updateUserInfoInServer(int imageType, Bitmap image) {
        // Needs both a token and a user; either missing returns false without any request.
        String token = getToken();
        if (token == null)
            return false;

        // This local variable shadows the field, but getUser returns that same cached object.
        SimplerUser currentUser = getUser();
        if (currentUser == null)
            return false;

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("first_name", currentUser.getFirstName());
            jsonParams.put("last_name", currentUser.getLastName());
            jsonParams.put("full_name", currentUser.getFullName());
            // An imageType of 2 leaves out the "image" key; any other value is sent, and the
            // server may answer with an upload URL.
            if (imageType != 2) {
                jsonParams.put("image", imageType);
            }

            Logger.d("json: " + jsonParams.toString());

            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, jsonParams.toString());
            Request request = new Request.Builder()
                    .url(UrlUtils.getUpdateUserInfoUrl())
                    .addHeader("ClientAppKey", "ANDROID_TESTS")
                    .addHeader("AuthenticationToken", token)
                    .post(body)
                    .build();
            // Blocking call; syncAvatar invokes this from a background task.
            Response response = client.newCall(request).execute();
            String stringResponse = response.body().string();
            JSONObject jsonObject = new JSONObject(stringResponse);
            boolean success = jsonObject.getBoolean("success");
            // Success with no image_url, or with no bitmap supplied, counts as done without an
            // upload.
            if (success) {
                if (!jsonObject.isNull("image_url")) {
                    String imageUrl = jsonObject.getString("image_url");
                    if (imageUrl != null && image != null) {
                        // The avatar is center-cropped to 200x200 and JPEG-compressed at quality
                        // 40 before being PUT to the returned URL, without the app headers.
                        Bitmap scaledBitmap = UiUtils.scaleCenterCrop(image, 200, 200);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                        byte[] byteArray = stream.toByteArray();
                        request = new Request.Builder()
                                .url(imageUrl)
                                .put(RequestBody.create(MediaType.parse("image/jpeg"), byteArray))
                                .build();
                        response = client.newCall(request).execute();
                        // The upload counts as failed when the upload URL returns any non-empty
                        // body; an empty body means success.
                        if (!response.body().string().isEmpty()) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                Logger.w("response: " + stringResponse);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        // Reached on an unsuccessful reply or a JSON/IO error. Other runtime exceptions escape to
        // the caller.
        return false;
    }

    /**
     * Tags Crashlytics with name and email, and Flurry with the username as its user id.
     */
    private void setUserIdentity(String username, String email) {
        Crashlytics.setUserName(username);
        Crashlytics.setUserEmail(email);
        FlurryAgent.setUserId(username);
    }

    /**
     * Logout the user from the app
     */
    final void logout() {
        // Storage and cache are cleared first, so isUserLoggedIn is already false when the caller
        // id refresh and the LoginEvent listeners run.
        saveUser(null);
        currentUser = null;

        // The caller id refresh runs in the background, so logout returns before it finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CallerIdLogic.getInstance().refreshCallerIdEnabled();
                return null;
            }
        }.execute();

        BackupLogic.getInstance().cancelSilentBackupJob(SimplerApplication.getContext());

        EventBus.getDefault().post(new LoginEvent(false));
    }

    private void signOutGoogle() {
        // Uses the application context because sign-out can start after the calling screen is
        // gone.
        final GoogleSignInClient googleSignInClient = getGoogleSignInClient(SimplerApplication.getContext());

        googleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Access is revoked and the app session ends whether or not the sign-out
                        // task succeeded; the revoke result is not awaited.
                        googleSignInClient.revokeAccess();
                        logout();
                    }
                });
    }

    /**
     * Fetches facebook profile info using a GraphRequest
     */
    final void fetchFacebookProfile(final Context context, LoginResult loginResult, final SocialLoginListener listener) {
        // The token is captured here because it is needed again after the asynchronous Graph call
        // returns.
        final AccessToken accessToken = loginResult.getAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null profile object means the Graph call failed, which is reported as
                        // a connection error.
                        if (object == null) {
                            if (listener != null)
                                listener.onError(context.getString(R.string.Failed_to_connect_to_server));
                            return;
                        }

                        handleFacebookProfile(context, accessToken, object, listener);
                    }
                });
        Bundle parameters = new Bundle();
        // Only these profile fields are requested; email is later used both as username and as
        // sign-in identity.
        parameters.putString("fields", "name,email,first_name,last_name,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void handleFacebookProfile(final Context context, AccessToken accessToken, JSONObject object, final SocialLoginListener listener) {
        // optString returns an empty string for missing fields, so a profile without email signs
        // in with "".
        final String token = accessToken.getToken();
        // get profile info
        String fullName = object.optString("name");
        String email = object.optString("email");
        String firstName = object.optString("first_name");
        String lastName = object.optString("last_name");
        // create new SimplerUser to try register to server
        SimplerUser user = new SimplerUser(context, fullName, email, LOGIN_TYPE_FACEBOOK, email);
        user.setFirstName(firstName);
        user.setLastName(lastName);

        new AsyncTask<Void, Void, SimplerError>() {

            @Override
            protected SimplerError doInBackground(Void... params) {
                // Sign-in is tried before registration, with the email as username and the
                // Facebook access token as password.
                return signInUser(context, LOGIN_TYPE_FACEBOOK, email, token, null);
            }

            @Override
            protected void onPostExecute(SimplerError simplerError) {
                super.onPostExecute(simplerError);

                // With a listener present, success is only reported and onLoginCompleted is left
                // to the listener; without one, the login is completed here.
                if (simplerError == null) {
                    if (listener != null)
                        listener.onSuccess("facebook");
                    else
                        onLoginCompleted(context);
                } else if (simplerError.isUserNotExists()) {
                    // An unknown user is registered with the same token, and RegisterUserTask then
                    // reports through the same listener.
                    registerNewUser(context, user, token, "facebook", listener);
                } else {
                    if (listener != null)
                        listener.onError(context.getString(R.string.Login_Failed));
                }
            }

        }.execute();
    }

    /**
     * The type string is passed in RegisterUserTask's token slot and the social token in its
     * password slot, so the listener's onSuccess receives the type.
     */
    final void registerNewUser(Context context, SimplerUser user, String token, String type, SocialLoginListener listener) {
        new RegisterUserTask(context, user, token, type, listener).execute();
    }

    private void syncAvatar() {
        SimplerUser user = getUser();
        // Nothing is sent when there is no user or no in-memory avatar.
        if (user != null && user.getAvatar() != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    // Exceptions from the superclass hooks are swallowed so the upload still runs.
                    try {
                        super.onPreExecute();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Runtime exceptions are caught here because updateUserInfoInServer
                        // handles only JSON and IO errors itself.
                        updateUserInfoInServer(user.getAvatarType(), user.getAvatar());
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    try {
                        super.onPostExecute(aVoid);
                    } catch (Exception ignored) {
                    }
                }
            }.execute();
        }
    }

    private void setClickableSpan(SpannableStringBuilder spannableString, String originalSentence, String clickableText, ClickableSpan clickableSpan) {
        originalSentence = originalSentence.toLowerCase();
        clickableText = clickableText.toLowerCase();
        int start = originalSentence.indexOf(clickableText);
        // Only the first occurrence is linked; no match leaves the text plain.
        if (start > -1) {
            int end = start + clickableText.length();
            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Mirrors onPrivacyPolicyClick but opens the terms page with its own title.
     */
    final void openTermsOfUse(Context context) {
        Intent intent = new Intent(SimplerApplication.getContext(), WebActivity.class);
        String url = "http://www.app-site.example/terms-of-use";
        intent.putExtra(WebActivity.URL_KEY, url);
        intent.putExtra(WebActivity.TITLE_KEY, context.getString(R.string.Terms_of_use));
        context.startActivity(intent);
    }

    /**
     * Turns a Google account into a server sign-in on a background thread, registering the user
     * when sign-in reports an unknown user.
     */
    private class GoogleLoginTask extends AsyncTask<Void, Void, SimplerError> {

        private SocialLoginListener listener;
        private GoogleSignInAccount account;
        private Context context;
        private SimplerUser user;
        /**
         * Kept as fields so onPostExecute can decide whether a registration fallback is possible.
         */
        private String idToken;

        private GoogleLoginTask(Context context, GoogleSignInAccount account, SocialLoginListener listener) {
            this.account = account;
            this.context = context;
            this.listener = listener;
            idToken = null;
        }

        @Override
        protected SimplerError doInBackground(Void... voids) {
            // A null account skips all work and yields the generic error, which onPostExecute
            // reports as a connection failure.
            if (account != null) {

                String givenName = account.getGivenName();
                String familyName = account.getFamilyName();
                String name = account.getDisplayName();
                String email = account.getEmail();
                Uri photoUrl = account.getPhotoUrl();
                // Null unless the sign-in options requested an ID token, which
                // getGoogleSignInClient does.
                idToken = account.getIdToken();

                user = new SimplerUser(context, name, email, LOGIN_TYPE_GOOGLE, email);
                user.setFirstName(givenName);
                user.setLastName(familyName);

                // The photo is downloaded and decoded on this background thread; an IO failure
                // leaves the avatar null and sign-in goes ahead without it.
                if (photoUrl != null) {
                    try {
                        String fullPhotoUrl = photoUrl.toString();
                        URL url = new URL(fullPhotoUrl);
                        InputStream in = url.openStream();
                        try {
                            Bitmap avatar = BitmapFactory.decodeStream(in);
                            user.setAvatar(avatar);
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Email serves as the username and the Google ID token as the password, matching
                // the registration fallback below.
                return signInUser(context, LOGIN_TYPE_GOOGLE, email, idToken, user.getAvatar());
            }

            return new SimplerError(-1, -1);
        }

        @Override
        protected void onPostExecute(SimplerError simplerError) {
            super.onPostExecute(simplerError);

            // The success handling matches the Facebook flow: the listener is notified if present,
            // otherwise the login is completed here.
            if (simplerError == null) {
                if (listener != null)
                    listener.onSuccess("google");
                else
                    onLoginCompleted(context);

            } else if (simplerError.isUserNotExists() && user != null && idToken != null) {// user is not exists
                Logger.e("google: user is not exists");
                // Registration needs both the built user and the ID token; without them the flow
                // drops to the error branch.
                registerNewUser(context, user, idToken, "google", listener);

            } else {// server error
                // Every other failure, including a null account, is reported to the listener as a
                // connection failure.
                if (listener != null)
                    listener.onError(context.getString(R.string.Failed_to_connect_to_server));
            }
        }
    }

    /**
     * Runs registerUser in the background and reports the result; a successful registration has
     * already signed the user in.
     */
    private class RegisterUserTask extends AsyncTask<Void, Void, SimplerError> {
        private SocialLoginListener listener;
        private String password;
        private SimplerUser user;
        private String token;
        private Context context;

        /**
         * The constructor takes password before token; registerNewUser passes the social token as
         * password and the provider type as token.
         */
        public RegisterUserTask(Context context, SimplerUser user, String password, String token, SocialLoginListener listener) {
            this.context = context;
            this.user = user;
            this.password = password;
            this.token = token;
            this.listener = listener;
        }

        @Override
        protected SimplerError doInBackground(Void... params) {
            // registerUser both registers and signs in, so a null result means the user is saved
            // and cached.
            return registerUser(context, user, password);
        }

        @Override
        protected void onPostExecute(SimplerError simplerError) {
            super.onPostExecute(simplerError);

            // Any non-null error means failure, and its user-facing text comes from SimplerError.
            boolean success = (simplerError == null);

            if (success) {
                if (listener != null)
                    listener.onSuccess(token);
                else
                    onLoginCompleted(context);
            } else {
                // Without a listener, a failure is silently dropped after building the message.
                String errorString = simplerError.getUserMessage(context);
                if (listener != null)
                    listener.onError(errorString);
            }
        }
    }
}
