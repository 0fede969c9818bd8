package com.milavio.ui.fragments.home;

import android.view.animation.Animation;

/** Sets the dialpad's final visibility when its slide ends and lets the next transition run. */
class DialpadAnimListener implements Animation.AnimationListener {
    private final HomeFragment fragment;
    private final int visibility;

    DialpadAnimListener(HomeFragment fragment, int visibility) {
        this.fragment = fragment;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.dialpad.setVisibility(visibility);
        fragment.dialerAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
