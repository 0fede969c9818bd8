package com.milavio.ui.activities;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.milavio.R;

import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

/**
 * Superclass of the app's screens: applies the theme that the user chose (light, dark or black) and
 * the display language, and paints the bars in the user's primary colour.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // before any view is made, so that a recreate after a theme change shows the new one
        setTheme(ThemeUtils.getThemeResId());
        // the display language saved in settings (LocalizationFragment), on every start
        Configuration configuration = getResources().getConfiguration();
        configuration.locale = SettingsLogic.getInstance().getLocalization();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        super.onCreate(savedInstanceState);
    }

    /**
     * Colours the action bar with the primary colour and the status bar with its dark shade; called
     * after setSupportActionBar.
     */
    protected void setActivityColors() {
        int primaryColor = SettingsLogic.getPrimaryColor();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
        }
        getWindow().setStatusBarColor(UiUtils.getPrimaryDarkColor(primaryColor));
    }

    /**
     * The screen's Toolbar as its action bar, in the user's colours, with a title and an up icon.
     */
    protected void setupToolbar(CharSequence title, int upIconResId) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setActivityColors();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(upIconResId);
        }
    }

    public void replaceFragment(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack, boolean animate) {
        try {
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.fragment_slide_from_right, R.anim.fragment_fade_out,
                        R.anim.fragment_fade_in, R.anim.fragment_slide_to_right);
            }
            transaction.replace(R.id.fragment_container, fragment, fragmentClass.getSimpleName());
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
