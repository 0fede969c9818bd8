/*
 * Hosts one fragment whose class, arguments and title come from intent extras, and swaps in
 * further fragments when they ask, each onto the back stack. The action bar shows the initial
 * title with a close icon at back stack depth 0 and a back arrow deeper. Back and the home button
 * both go through onBackPressed, which asks to stop a running backup instead of leaving while
 * fragments report one running. Merge-all opens the merge screen for a result and finishes this
 * activity when it returns RESULT_OK.
 */
package com.milavio.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.milavio.R;
import com.milavio.interfaces.OnBackupActivityInteractionListener;
import com.milavio.interfaces.OnSettingsInteractionListener;
import com.milavio.logic.BackupLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.fragments.merge.MergeDetailsFragment;
import com.milavio.utils.DialogUtils;

public class FragmentParamActivity extends BaseActivity implements OnSettingsInteractionListener, OnBackupActivityInteractionListener, MergeDetailsFragment.OnMergeAllClickListener {

    /**
     * Intent extra keys for the fragment arguments, fragment class, title and exit animation
     * resource, read in onCreate and showInitialFragment.
     */
    public static String BUNDLE_EXTRA = "bundle_extra";
    public static String FRAGMENT_EXTRA = "fragment_extra";
    public static String TITLE_EXTRA = "title_extra";
    public static String ARG_EXIT_ANIMATION_RES_ID = "arg_exit_animation_res_id";

    /**
     * Set by fragments through onBackupProcessStatusChange; while true, back shows the stop-backup
     * dialog.
     */
    private boolean backupRunning;
    private int exitAnimationResId;

    private void setupBackStackListener(final String mainFragmentTitle) {

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                ActionBar actionBar = getSupportActionBar();

                if (actionBar == null) {
                    return;
                }

                // Only depth 0 restores the initial title; at other depths the title last set by
                // replaceFragment stays.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    actionBar.setTitle(mainFragmentTitle);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                } else {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                }
            }
        });
    }

    /**
     * Creates the fragment by reflection, so its class needs a public no-argument constructor; on
     * an instantiation or access failure the exception is printed and the container stays empty.
     * It is added without a back stack entry, so depth 0 means it is showing.
     */
    private void showInitialFragment() {

        final Bundle arguments = getIntent().getBundleExtra(BUNDLE_EXTRA);

        final Class<BaseFragment> fragmentClass = (Class<BaseFragment>) getIntent().getSerializableExtra(FRAGMENT_EXTRA);
        // A missing class extra, or a layout without the container, shows nothing.
        if (fragmentClass == null || findViewById(R.id.fragment_container) == null) {
            return;
        }

        BaseFragment mainFragment = null;
        try {
            mainFragment = fragmentClass.newInstance();
            mainFragment.setArguments(arguments);

            final String mainFragmentTag = mainFragment.getClass().getSimpleName();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, mainFragment, mainFragmentTag)
                    .commit();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current fragment and pushes the change onto the back stack, so back returns to
     * the previous one.
     */
    private void replaceFragment(Class<? extends BaseFragment> fragmentClass, String title, Bundle args) {

        if (findViewById(R.id.fragment_container) == null) {
            return;
        }

        try {

            BaseFragment fragment = fragmentClass.newInstance();
            fragment.setArguments(args);

            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();

            // Enter, exit, pop-enter and pop-exit animations, in that order.
            fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_from_right,
                    R.anim.fragment_fade_out,
                    R.anim.fragment_fade_in,
                    R.anim.fragment_slide_to_right);

            fragmentTransaction.replace(R.id.fragment_container,
                    fragment,
                    fragment.getClass().getSimpleName());
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.addToBackStack(null);
            // Allows the commit even after state has been saved, at the cost of losing the change
            // if the activity is then recreated.
            fragmentTransaction.commitAllowingStateLoss();

            ActionBar actionBar = getSupportActionBar();
            // A null title keeps the current one.
            if (title == null || actionBar == null) {
                return;
            }

            actionBar.setTitle(title);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void confirmStopBackup() {

        // Choosing Stop only sets the stop flag; backupRunning stays true until
        // onBackupProcessStatusChange reports otherwise, so back keeps showing this dialog until
        // then.
        Dialog dialog = DialogUtils.createTwoButtonsDialog(this, getString(R.string.Stop_backup_process_),
                getString(R.string.Stop), getString(R.string.Continue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            BackupLogic.getInstance().setStopBackup(true);
                        }

                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_param);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();

        // Falls back to the slide-down exit when the caller gives none.
        exitAnimationResId = getIntent().getIntExtra(ARG_EXIT_ANIMATION_RES_ID, R.anim.activity_slide_down_animation);
        String title = getIntent().getStringExtra(TITLE_EXTRA);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        setupBackStackListener(title);
        // After recreation the fragment manager restores the fragments itself, so the initial one
        // is added only on first creation.
        if (savedInstanceState == null) {
            showInitialFragment();
        }
        backupRunning = false;
    }

    @Override
    public void onFragmentScrollStateChanged(boolean tapedTop) {

    }

    @Override
    public void onFragmentScrollUp() {
    }

    @Override
    public void onFragmentScrollDown() {
    }

    @Override
    public void onProfileViewClick() {
    }

    @Override
    public void onFilterClick(Class<? extends BaseFragment> classToOpen, String title, Bundle args) {
        replaceFragment(classToOpen, title, args);
    }

    @Override
    public void onBackupProcessStatusChange(boolean isRunning) {
        backupRunning = isRunning;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 700:
                onBackPressed();
                break;

            // 876 is the request code used in onMergeAllClick; a RESULT_OK from the merge screen
            // closes this activity.
            case 876:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed pops the back stack if it has entries and otherwise finishes,
        // followed by the exit animation.
        if (backupRunning) {
            confirmStopBackup();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.no_animation, exitAnimationResId);
        }
    }

    @Override
    public void onMergeAllClick() {
        startActivityForResult(new Intent(this, MergeActivity.class), 876);
        overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a backup runs, home is left to the superclass instead of reaching onBackPressed
        // and its dialog.
        if (!backupRunning && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReplaceFragment(Class<? extends BaseFragment> fragmentClass, String title, Bundle args) {
        replaceFragment(fragmentClass, title, args);
    }

    // Keeps the saved state bundle from being empty
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
