package com.milavio;

import com.milavio.domain.features.user.models.RegistrationType;
import com.milavio.domain.features.user.models.User;
import com.milavio.logic.UserManager;
import com.milavio.utils.UrlUtils;

import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/** Signs a new anonymous user in at the stand-in server and stores it as the app's user. */
public final class TestUser {
    private TestUser() {
    }

    public static void login() throws Exception {
        String body = "{\"fcm_token\":\"" + UUID.randomUUID() + "\"}";
        Request r = new Request.Builder().url(System.getProperty(UrlUtils.SERVER_URL_PROPERTY) + "/user/anonymous")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        String token = new JSONObject(new OkHttpClient().newCall(r).execute().body().string()).getString("authentication_token");
        UserManager.Companion.getInstance().saveUser(new User(2, RegistrationType.ANONYMOUS, token, null, "Tess", null, null, null, null));
    }
}
