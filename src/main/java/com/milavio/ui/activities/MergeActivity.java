package com.milavio.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.milavio.R;
import com.milavio.logic.MergeLogic;
import com.milavio.ui.fragments.merge.AutoMergeFragment;
import com.milavio.ui.fragments.merge.MergeDetailsFragment;
import com.milavio.ui.fragments.merge.MergeProcessFragment;

/**
 * The merge screens: the duplicates list (AutoMergeFragment), or with the "merge_entity_type" extra
 * the manual merge of the contacts that MergeLogic.createManualMergeEntity took. A launcher activity
 * so that the merge app's main screen (MergeAppActivity) is one.
 */
public class MergeActivity extends BaseAppLauncherActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_param);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        if (savedInstanceState == null) {
            showMainFragment();
        }
    }

    protected void showMainFragment() {
        if (getIntent().hasExtra("merge_entity_type")) {
            Bundle args = new Bundle();
            args.putSerializable("merge_entity_data", MergeLogic.getInstance().getManualMergeEntity());
            args.putInt(MergeDetailsFragment.SCREEN_MODE_INTENT_EXTRA_KEY, MergeDetailsFragment.MODE_MANUAL_MERGE);
            replaceFragment(MergeDetailsFragment.class, args, false, false);
        } else {
            replaceFragment(AutoMergeFragment.class, null, false, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MergeNotificationPublisher posts no duplicates notification while this screen shows.
        MergeLogic.getInstance().setMergeActivityVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MergeLogic.getInstance().setMergeActivityVisible(false);
    }

    @Override
    public void onBackPressed() {
        // A running merge cannot be left; once done, back closes the screen as its button does.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof MergeProcessFragment) {
            if (!((MergeProcessFragment) current).isMergeRun) {
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
            }
            return;
        }
        super.onBackPressed();
        if (isFinishing()) {
            overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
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
