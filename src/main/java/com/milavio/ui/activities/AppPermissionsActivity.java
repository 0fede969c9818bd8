package com.milavio.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.UiUtils;

/**
 * Asks for the app's permissions (PermissionUtils.getAppPermissionList) when the main screen finds
 * them missing. Once they are granted it closes, and with "ARG_LAUNCH_MODE" 1 it opens the main
 * screen again. A denial offers the app's system settings.
 */
public class AppPermissionsActivity extends BaseActivity {

    private String getExplanation() {
        return String.format(getString(R.string.Sadly_s_wont_work_without_access_to_your_s),
                PackageLogic.getInstance().getAppName(this), PermissionUtils.getAppPermissionName(this));
    }

    // Both the permission result and the next onResume can get here; only the first one leaves.
    private void proceed() {
        if (isFinishing()) {
            return;
        }
        if (getIntent().getIntExtra("ARG_LAUNCH_MODE", 0) == 1) {
            startActivity(new Intent(this, ContactsAppActivity.class));
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_permissions);

        ((ImageView) findViewById(R.id.image)).setImageResource(PackageLogic.getInstance().getAppAboutIconResId());
        ((TextView) findViewById(R.id.title)).setText(String.format(getString(R.string.s_permission_is_needed_to_continue),
                PermissionUtils.getAppPermissionName(this)));
        ((TextView) findViewById(R.id.subTitle)).setText(getExplanation());

        Button continueButton = (Button) findViewById(R.id.continueButton);
        UiUtils.styleEnabledButton(continueButton, SettingsLogic.getPrimaryColor());
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(AppPermissionsActivity.this, PermissionUtils.getAppPermissionList(AppPermissionsActivity.this),
                        PermissionUtils.REQUEST_PERMISSION_ACTIVITY);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PermissionUtils.REQUEST_PERMISSION_ACTIVITY) {
            return;
        }
        if (PermissionUtils.hasAppPermission(this)) {
            proceed();
        } else {
            PermissionUtils.showOpenAppSettingsDialogNoLater(this, getExplanation(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // also after a return from the system settings
        if (PermissionUtils.hasAppPermission(this)) {
            proceed();
        }
    }
}
