package com.milavio.ui.fragments.home;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the dialer results while the dialpad is up slides the pad away (state 1), so more
 * results show. The touch itself goes on to the list.
 */
class ListTouchListener implements View.OnTouchListener {
    private final HomeFragment fragment;

    ListTouchListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && fragment.getDialerState() == 0 && !fragment.dialerAnimating) {
            fragment.hideDialerWhileScroll();
        }
        return false;
    }
}
