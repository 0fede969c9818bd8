package com.milavio.thread;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands the outcome of a JSON request to its listener, with the request code it was sent with.
 * Runs on OkHttp's thread.
 */
public class JsonCallback implements Callback {

    public interface OnJsonCallbackListener {
        /** body is the response text, or the failure message when success is false. */
        void onJsonResult(int requestCode, boolean success, String body);
    }

    private final int requestCode;
    private final OnJsonCallbackListener listener;

    public JsonCallback(int requestCode, OnJsonCallbackListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (listener != null) listener.onJsonResult(requestCode, false, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body = response.body() != null ? response.body().string() : null;
        response.close();
        if (listener != null) listener.onJsonResult(requestCode, response.isSuccessful(), body);
    }
}
