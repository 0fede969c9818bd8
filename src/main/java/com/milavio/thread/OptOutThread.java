/*
 * Sends an opt-in or opt-out request by posting an empty JSON body to the URL that UrlUtils
 * returns, using a new JsonUploader, and reports the outcome through the caller's listener.
 */
package com.milavio.thread;

import com.milavio.utils.UrlUtils;

public class OptOutThread {

    private void postJson(String url, JsonCallback.OnJsonCallbackListener listener) {
        JsonUploader jsonUploader = new JsonUploader();

        String jsonString = "";
        jsonUploader.uploadJson(0, url, jsonString, listener);
    }

    public void optIn(JsonCallback.OnJsonCallbackListener listener) {
        postJson(UrlUtils.getOptInUrl(), listener);
    }

    public void optOut(JsonCallback.OnJsonCallbackListener listener) {
        postJson(UrlUtils.getOptOutUrl(), listener);
    }
}
