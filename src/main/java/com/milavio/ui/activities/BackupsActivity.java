package com.milavio.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.milavio.R;
import com.milavio.ui.fragments.backup.BackupSummaryFragment;
import com.milavio.ui.fragments.backup.MyBackupsFragment;

/**
 * The backup screens: the local and cloud backups (MyBackupsFragment), or with the extra
 * "backup_activity_show_summary" the summary of the backup in "backup_summary_metadata".
 */
public class BackupsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_param);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.My_backups);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        if (savedInstanceState == null) {
            // The summary reads both extras as its arguments.
            if (getIntent().getBooleanExtra("backup_activity_show_summary", false)) {
                replaceFragment(BackupSummaryFragment.class, getIntent().getExtras(), false, false);
            } else {
                replaceFragment(MyBackupsFragment.class, null, false, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isFinishing()) {
            overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
