package com.milavio.interfaces;

import android.os.Bundle;

import com.milavio.ui.fragments.BaseFragment;

/** Implemented by activities that host the settings screens. */
public interface OnSettingsInteractionListener {
    void onReplaceFragment(Class<? extends BaseFragment> fragmentClass, String title, Bundle args);

    void onFragmentScrollStateChanged(boolean idle);

    void onFragmentScrollUp();

    void onFragmentScrollDown();

    void onProfileViewClick();
}
