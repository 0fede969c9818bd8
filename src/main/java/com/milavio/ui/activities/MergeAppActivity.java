package com.milavio.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.milavio.logic.PackageLogic;
import com.milavio.utils.PermissionUtils;

/**
 * Main screen of the merge app: the duplicates list of MergeActivity, once the first-run flow is
 * done and the contacts permission is granted.
 */
public class MergeAppActivity extends MergeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected void showMainFragment() {
        if (PackageLogic.getInstance().isFirstRun()) {
            startBoardingFlow();
            finish();
            return;
        }
        if (!PermissionUtils.hasContactsPermissions(this)) {
            startActivityForResult(new Intent(this, PermissionsActivity.class), PermissionsActivity.PERMISSIONS_ACTIVITY_REQUEST_CODE);
            return;
        }
        initDebugDrawer();
        super.showMainFragment();
        checkAndShowMailBookPromo();
        checkTerms();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionsActivity.PERMISSIONS_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                showMainFragment();
            } else {
                finish();
            }
        }
    }
}
