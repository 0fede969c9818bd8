package com.milavio.interfaces;

/** Result or error of a logic request, with the request code it was asked with. */
public interface IHandlerCallback {
    void onGetDataDone(Object data, int requestCode);

    void onGetDataError(String message, int requestCode);
}
