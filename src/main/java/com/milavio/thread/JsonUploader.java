package com.milavio.thread;

import com.milavio.logic.UserManager;
import com.milavio.utils.OkHttpUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a JSON text with the user's token, off the calling thread.
 */
public class JsonUploader {

    public void uploadJson(int requestCode, String url, String json, JsonCallback.OnJsonCallbackListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "bearer " + UserManager.Companion.getInstance().getToken())
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        new OkHttpClient.Builder().addInterceptor(OkHttpUtils.getLoggingInterceptor()).build()
                .newCall(request).enqueue(new JsonCallback(requestCode, listener));
    }
}
