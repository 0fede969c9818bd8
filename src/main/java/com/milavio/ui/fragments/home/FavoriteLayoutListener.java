package com.milavio.ui.fragments.home;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Once the favourite star is laid out, moves it down so its centre sits on the photo's bottom edge.
 */
class FavoriteLayoutListener implements ViewTreeObserver.OnPreDrawListener {
    private final ContactDetailsFragment fragment;

    FavoriteLayoutListener(ContactDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreDraw() {
        fragment.favoriteImage.getViewTreeObserver().removeOnPreDrawListener(this);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragment.favoriteImage.getLayoutParams();
        fragment.favoriteImage.setTranslationY(params.bottomMargin + fragment.favoriteImage.getHeight() / 2f);
        return true;
    }
}
