package com.milavio.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.milavio.R;
import com.milavio.interfaces.OnMainActivityInteractionListener;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.ui.fragments.backup.BackupFragment;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.PermissionUtils;

/**
 * Main screen of the backup app: BackupFragment (back up now, restore), once the first-run flow is
 * done and the contacts permission is granted. Settings come from the overflow menu.
 */
public class BackupAppActivity extends BaseAppLauncherActivity implements OnMainActivityInteractionListener {

    private boolean backupRunning;
    private Dialog stopBackupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PackageLogic.getInstance().isFirstRun()) {
            startBoardingFlow();
            finish();
            return;
        }

        setContentView(R.layout.activity_fragment_param);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();
        initDebugDrawer();

        if (!PermissionUtils.hasContactsPermissions(this)) {
            startActivityForResult(new Intent(this, PermissionsActivity.class), PermissionsActivity.PERMISSIONS_ACTIVITY_REQUEST_CODE);
        } else if (savedInstanceState == null) {
            showBackupFragment();
        }

        checkAndShowMailBookPromo();
        checkTerms();
    }

    private void showBackupFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new BackupFragment(), BackupFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.backup_app_menu, menu);
        return true;
    }

    // BackupFragment adds no options menu (setHasOptionsMenu(false)), so its settings item is handled here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            openSettingsActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionsActivity.PERMISSIONS_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                showBackupFragment();
            } else {
                finish();
            }
        } else if (requestCode == 679 && resultCode == 680) {
            // settings changed the theme or language
            recreate();
        }
    }

    @Override
    public void onBackPressed() {
        if (!backupRunning) {
            super.onBackPressed();
            return;
        }
        stopBackupDialog = DialogUtils.createTwoButtonsDialog(this, getString(R.string.Stop_backup_process_),
                getString(R.string.Stop), getString(R.string.Continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            BackupLogic.getInstance().setStopBackup(true);
                        }
                        dialog.dismiss();
                    }
                });
        stopBackupDialog.show();
    }

    @Override
    public void openSettingsActivity() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.putExtra("arg_show_general_settings", true);
        startActivityForResult(settingsIntent, 679);
        overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
    }

    /**
     * Off while a backup runs: only back (which offers to stop it) reaches the screen.
     */
    @Override
    public void enableUserTouch(boolean enable) {
        backupRunning = !enable;
        if (enable) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public void dismissStopBackupDialog() {
        if (stopBackupDialog != null && stopBackupDialog.isShowing()) {
            stopBackupDialog.dismiss();
        }
    }

    @Override
    public void setActionBarHomeButtonAction(boolean isRootLevel) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!isRootLevel);
        }
    }

    @Override
    public void setBackStackCount(int count) {
        // no nested fragments on this screen
    }
}
