package com.milavio.ui.fragments.home;

import android.widget.AbsListView;

/**
 * Moves the dial button off the screen while the dialer results scroll, and back when they stop.
 */
class ListScrollListener implements AbsListView.OnScrollListener {
    private final HomeFragment fragment;

    ListScrollListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean scrolling = scrollState != SCROLL_STATE_IDLE;
        if (scrolling != fragment.dialButtonHidden) {
            fragment.dialButtonHidden = scrolling;
            if (scrolling) {
                fragment.hideDialButton();
            } else {
                fragment.showDialButton();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
