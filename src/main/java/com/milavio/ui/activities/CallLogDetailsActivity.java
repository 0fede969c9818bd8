package com.milavio.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.milavio.R;
import com.milavio.ui.fragments.home.CallLogDetailsFragment;

/**
 * Hosts CallLogDetailsFragment, which reads the caller's GroupedCallLogs from this activity's
 * "bundle_call_log" extra.
 */
public class CallLogDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_param);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.Call_details);
        setActivityColors();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CallLogDetailsFragment())
                    .commit();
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

    @Override
    public void finish() {
        super.finish();
        // CallLogFragment opens this screen sliding in from the right.
        overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_to_right);
    }
}
