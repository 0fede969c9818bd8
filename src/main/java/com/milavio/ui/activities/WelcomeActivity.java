package com.milavio.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.milavio.R;
import com.milavio.ui.adapters.WelcomePagerAdapter;

/**
 * First-run screen opened by LaunchActivity: the welcome pages, which lead on to MainActivity.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.welcome_pager);
        pager.setAdapter(new WelcomePagerAdapter(getSupportFragmentManager()));
        setContentView(pager);
    }

    public void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
