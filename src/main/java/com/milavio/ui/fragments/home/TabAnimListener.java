package com.milavio.ui.fragments.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Shows the tabs before they slide down, and hides them once they have slid up. */
class TabAnimListener extends AnimatorListenerAdapter {
    private final boolean enable;

    TabAnimListener(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (enable) {
            HomeFragment.slidingTabs.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!enable) {
            HomeFragment.slidingTabs.setVisibility(View.GONE);
        }
    }
}
