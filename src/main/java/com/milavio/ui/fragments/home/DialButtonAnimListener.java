package com.milavio.ui.fragments.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Gives the dial button its new image (call or dialpad) when its move ends. */
class DialButtonAnimListener extends AnimatorListenerAdapter {
    private final HomeFragment fragment;
    private final int imageResId;

    DialButtonAnimListener(HomeFragment fragment, int imageResId) {
        this.fragment = fragment;
        this.imageResId = imageResId;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.dialButton.setImageResource(imageResId);
    }
}
