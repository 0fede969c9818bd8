package com.milavio.interfaces;

public interface OnLoginInteractionListener {
    /** loginSource names the way the user logged in, e.g. "email_sign_in". */
    void onLoginFinished(String loginSource);

    void onGetStartedClick();
}
