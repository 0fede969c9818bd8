package com.milavio.ui.activities;

import android.os.Bundle;

import com.milavio.R;
import com.milavio.ui.fragments.settings.SettingsFragment;

/**
 * The settings screen: FragmentParamActivity showing SettingsFragment, whose rows open their
 * screens through onReplaceFragment. SettingsFragment sets result 680 when a setting changes, which
 * makes the screen that opened this one (request 679) recreate itself.
 */
public class SettingsActivity extends FragmentParamActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(FRAGMENT_EXTRA, SettingsFragment.class);
        getIntent().putExtra(TITLE_EXTRA, getString(R.string.Settings));
        getIntent().putExtra(ARG_EXIT_ANIMATION_RES_ID, R.anim.activity_slide_to_right);
        super.onCreate(savedInstanceState);
    }
}
