package com.milavio.ui.fragments.home;

/** After a call is placed from the dialer, closes the dialer so home shows on return. */
class PostCallRunnable implements Runnable {
    private final HomeFragment fragment;

    PostCallRunnable(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isAdded() && fragment.getDialerState() != 2) {
            fragment.hideDialer();
        }
    }
}
