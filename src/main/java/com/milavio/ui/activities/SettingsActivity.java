package com.milavio.ui.activities;

import android.os.Bundle;

import com.milavio.R;
import com.milavio.ui.fragments.settings.MoreFragment;
import com.milavio.ui.fragments.settings.SettingsFragment;

/**
 * The settings screen: FragmentParamActivity showing SettingsFragment (or first the general list,
 * MoreFragment, when asked to), whose rows open their screens through onReplaceFragment.
 * SettingsFragment sets result 680 when a setting changes, which makes the screen that opened this
 * one (request 679) recreate itself.
 */
public class SettingsActivity extends FragmentParamActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // "arg_show_general_settings" (the dialer's and the backup app's menus): the general list first
        getIntent().putExtra(FRAGMENT_EXTRA, getIntent().getBooleanExtra("arg_show_general_settings", false)
                ? MoreFragment.class : SettingsFragment.class);
        getIntent().putExtra(TITLE_EXTRA, getString(R.string.Settings));
        getIntent().putExtra(ARG_EXIT_ANIMATION_RES_ID, R.anim.activity_slide_to_right);
        super.onCreate(savedInstanceState);
    }
}
