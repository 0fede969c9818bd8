package com.milavio.ui.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.milavio.logic.SettingsLogic;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

/**
 * Superclass of the app's screens: applies the theme that the user chose (light, dark or black) and
 * paints the bars in the user's primary colour.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // before any view is made, so that a recreate after a theme change shows the new one
        setTheme(ThemeUtils.getThemeResId());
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
}
