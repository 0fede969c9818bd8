package com.milavio.ui.fragments.home;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.milavio.utils.FilesUtils;

/**
 * Measures the dial button once, before it is first drawn: the offset that moves it to the middle
 * of the screen, where it is the call button, and the height of the dialpad's button row. Both are
 * saved, so later views read them from the preferences.
 */
class DialButtonPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final HomeFragment fragment;

    DialButtonPreDrawListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreDraw() {
        ImageView button = fragment.dialButton;
        button.getViewTreeObserver().removeOnPreDrawListener(this);
        View parent = (View) button.getParent();
        fragment.dialButtonOffset = (int) ((parent.getWidth() - button.getWidth()) / 2f - button.getLeft());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        int layoutHeight = button.getHeight() + params.topMargin + params.bottomMargin;
        fragment.dialpad.setButtonLayoutHeight(layoutHeight);
        FilesUtils.saveToPreferences("dialpad_button_anim_offset", fragment.dialButtonOffset);
        FilesUtils.saveToPreferences("dialpad_button_layout_height", layoutHeight);
        return true;
    }
}
