/*
 * Supports two Google sign-in paths and turns either result into a SimplerUser. On the Credential
 * Manager path, the option builders request a Google ID token, and createUser with a token string
 * decodes the token's JWT payload for name, email and optional fields. On the GoogleSignIn path,
 * getGoogleSignInClient builds a client that requests an ID token and email, and createUser with
 * an account copies the same fields from that account. signOut clears Credential Manager state and
 * then runs the caller's continuation whether clearing succeeds or fails.
 */
package com.milavio.logic.social;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCustomCredentialOption;
import androidx.credentials.exceptions.ClearCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.milavio.application.SimplerApplication;
import com.milavio.data.SimplerUser;
import com.milavio.logic.PackageLogic;
import com.milavio.utils.JwtUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GoogleLoginHelper {
    /**
     * Recreated on every signOut call.
     */
    CredentialManager credentialManager;

    private JSONObject decodeJwtPayload(String jwt) throws JSONException {
        // A JWT has the form header.payload.signature, so the payload is the second segment;
        // JwtUtils parses it, and any failure propagates to createUser's catch.
        String[] split = jwt.split("\\.");
        if(split.length == 0) throw new JSONException("");
        return JwtUtils.Companion.parseJwt(split[1]);
    }

    public GetCustomCredentialOption getGoogleSignInOption(String googleClientId) {
        // Option for the Sign in with Google button flow, tied to the given server client id.
        return new GetSignInWithGoogleOption.Builder(googleClientId).build();
    }

    public GetCustomCredentialOption getSignInOption(String googleClientId) {
        // Offers every Google account on the device, not only ones used before, and turns off
        // automatic sign-in, so the user has to pick an account.
        return new GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false).setServerClientId(googleClientId).setAutoSelectEnabled(false).build();
    }

    @Nullable
    public SimplerUser createUser(Context context, String idToken) {
        // Returns null for a null token or for any failure while decoding or reading it.
        if(idToken == null) {
            return null;
        }

        try {
            JSONObject json = decodeJwtPayload(idToken);

            // given_name, family_name and picture may be missing from the token
            String firstName = (String) json.opt("given_name");
            String lastName = (String) json.opt("family_name");
            // name and email are required: get throws when either is missing, and the catch then
            // returns null.
            String fullName = (String) json.get("name");
            String email = (String) json.get("email");
            String imageUrl = (String) json.opt("picture");

            SimplerUser user = new SimplerUser(context, fullName, email, 2, email);

            // Optional fields
            if(firstName != null) user.setFirstName(firstName);
            if(lastName != null) user.setLastName(lastName);
            if(imageUrl != null) user.setImageUrl(imageUrl);

            // The raw ID token itself is stored as the user's token.
            user.setToken(idToken);

            return user;
        } catch (Exception e) {
            // Any exception, including a failed cast of a non-string field, is logged at debug
            // level and turned into null.
            Timber.tag("GoogleLoginHelper").d(e);
            return null;
        }
    }

    public GoogleSignInClient getGoogleSignInClient(Context context){
        // Requesting an ID token for the app's server client id is what lets createUser read
        // account.getIdToken.
        String serverClientId = PackageLogic.getInstance().getGoogleClientId(context);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(context, gso);
    }

    public SimplerUser createUser(Context context, GoogleSignInAccount account) {
        if(account == null) {
            return null;
        }
        String firstName = account.getGivenName();
        String lastName = account.getFamilyName();
        String fullName = account.getDisplayName();
        String email = account.getEmail();
        Uri imageUri = account.getPhotoUrl();
        String idToken = account.getIdToken();

        SimplerUser user = new SimplerUser(context, fullName, email, 2, email);
        // Unlike the token path, first and last name are set here even when they are null.
        user.setFirstName(firstName);
        user.setLastName(lastName);

        if (imageUri != null) {
            user.setImageUrl(imageUri.toString());
        }

        user.setToken(idToken);
        return user;
    }

    public void signOut(Runnable continueLogout) {
        credentialManager = CredentialManager.create(SimplerApplication.getContext());
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();

        // Runnable::run delivers the callback on whichever thread completes the request, and no
        // cancellation signal is passed.
        credentialManager.clearCredentialStateAsync(clearRequest, null, Runnable::run, new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void unused) {
                // Both outcomes continue the logout, so a failed credential clear never stops it.
                GoogleLoginHelper.this.continueLogout(continueLogout);
            }

            @Override
            public void onError(@NonNull ClearCredentialException e) {
                GoogleLoginHelper.this.continueLogout(continueLogout);
            }
        });
    }

    public void continueLogout(Runnable continueLogout) {
        // Runs the caller's continuation directly, on the thread the callback arrived on.
        continueLogout.run();
    }
}
