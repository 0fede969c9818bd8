/*
 * Signs a user in with Facebook and turns the profile into a User for a FacebookLoginListener.
 * login asks for the public_profile and email permissions and registers a callback. On success,
 * the access token drives an asynchronous Graph me request, and its reply is mapped to a User
 * carrying the token, names, email and a profile picture URL. Cancellation, login errors and Graph
 * errors all go to the same listener, and every listener call is skipped when the listener is
 * null.
 */
package com.milavio.logic.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.orhanobut.logger.Logger;
import com.milavio.domain.features.user.models.RegistrationType;
import com.milavio.domain.features.user.models.User;
import com.milavio.interfaces.FacebookLoginListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHelper {
    /**
     * Width and height in pixels requested for the profile picture.
     */
    private final int imageSize = 400;


    /**
     * Forward from the anonymous callbacks to the helper instance's private methods, taking the
     * helper explicitly.
     */
    static void handleLoginResult(FacebookLoginHelper helper, Context context, LoginResult result, FacebookLoginListener handler) {
        helper.requestUserProfile(context, result, handler);
    }


    static void handleProfileResponse(FacebookLoginHelper helper, Context context, AccessToken accessToken, JSONObject response, FacebookLoginListener handler) {
        helper.buildUserFromProfile(context, accessToken, response, handler);
    }

    private void requestUserProfile(final Context context, LoginResult loginResult, final FacebookLoginListener loginListener) {
        final AccessToken accessToken = loginResult.getAccessToken();

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject response, GraphResponse responseGraph) {
                        // A Graph error is reported to the listener as a cancel, not an error, and
                        // is logged only when a listener exists.
                        FacebookRequestError error = responseGraph.getError();

                        if (error != null) {
                            if (loginListener != null) {
                                loginListener.onCancel();
                                Logger.e(responseGraph.getError().toString());
                            }
                            return;
                        }

                        handleProfileResponse(FacebookLoginHelper.this, context, accessToken, response, loginListener);
                    }
                });
        Bundle parameters = new Bundle();
        // Only these profile fields are requested; any that come back missing become empty strings
        // because buildUserFromProfile reads them with optString.
        parameters.putString("fields", "name,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void buildUserFromProfile(Context context, AccessToken accessToken, JSONObject response, FacebookLoginListener loginListener) {
        String token = accessToken.getToken();
        // optString yields an empty string for any absent field, so a user who shares no email
        // gets an empty email rather than null.
        String fullName = response.optString("name");
        String email = response.optString("email");
        String firstName = response.optString("first_name");
        String lastName = response.optString("last_name");
        String facebookId = response.optString("id");
        // Builds the picture URL from the Graph id with imageSize for both width and height,
        // giving a 400 by 400 request.
        String imageUrl = String.format("https://graph.facebook.com/%s/picture?width=%s&height=%s", facebookId, imageSize, imageSize);


        User user = new User(
                2, RegistrationType.FACEBOOK, token, email,
                fullName, email, firstName, lastName, imageUrl);

        if (loginListener != null) {
            loginListener.onSuccess(user);
        }
    }


    public void login(final Context context, Activity activity, CallbackManager callbackManager, final FacebookLoginListener loginListener) {

        List<String> permissionNeeds = Arrays.asList("public_profile", "email");
        // The login flow starts before the callback is registered. The callback runs only when the
        // CallbackManager passed in receives the login activity's result, and each call to login
        // registers another callback on that manager.
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);

        FacebookCallback<LoginResult> mCallback = new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult result) {
                handleLoginResult(FacebookLoginHelper.this, context, result, loginListener);
            }

            @Override
            public void onCancel() {
                if (loginListener != null) {
                    loginListener.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (loginListener != null) {
                    // Only the exception's localized message reaches the listener.
                    loginListener.onError(error.getLocalizedMessage());
                }
            }
        };

        LoginManager.getInstance().registerCallback(callbackManager, mCallback);
    }


    public void signOut() {
        // Logs out of the Facebook SDK only; no listener is notified.
        LoginManager.getInstance().logOut();
    }
}
