/*
 * Relays data and error callbacks onto the thread whose Looper this Handler was bound to when
 * created. Each call is posted as a Runnable that invokes the wrapped callback, and a tag is kept
 * for the caller.
 */
package com.milavio.data;

import android.os.Handler;

import com.milavio.interfaces.IHandlerCallback;

public class UiHandler extends Handler implements IHandlerCallback {

    private String tag;
    private IHandlerCallback uiCallback;

    public UiHandler(IHandlerCallback callback, String tag) {
        this.uiCallback = callback;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public IHandlerCallback getUiCallback() {
        return uiCallback;
    }

    @Override
    public void onGetDataDone(final Object data, final int requestCode) {
        // The wrapped callback runs later on the handler's thread, not the caller's, so data must
        // still be usable then.
        post(new Runnable() {
            @Override
            public void run() {
                uiCallback.onGetDataDone(data, requestCode);
            }
        });
    }

    @Override
    public void onGetDataError(final String message, final int requestCode) {
        post(new Runnable() {
            @Override
            public void run() {
                uiCallback.onGetDataError(message, requestCode);
            }
        });
    }
}
