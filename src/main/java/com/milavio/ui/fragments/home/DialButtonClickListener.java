package com.milavio.ui.fragments.home;

import android.view.View;

/** The dial button acts according to the dialer state (HomeFragment.onDialButtonTap). */
class DialButtonClickListener implements View.OnClickListener {
    private final HomeFragment fragment;

    DialButtonClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onDialButtonTap();
    }
}
