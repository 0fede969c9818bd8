/*
 * Shows a screen that explains why a permission group is needed and then asks for it. The intent
 * extra picks the group: 201 means contacts, 202 means phone, and 201 is used when the extra is
 * absent. The button starts the system request, and a full grant sets RESULT_OK and closes the
 * screen. After a denial that the system will no longer prompt for, the app settings dialog is
 * offered, and a later return with request code 648 checks the grant again.
 */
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
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

public class PermissionsActivity extends BaseActivity {

    public static final int PERMISSIONS_ACTIVITY_REQUEST_CODE = 989;

    public static final String PERMISSION_CODE_KEY = "permission_code_key";

    private int requestCode;
    /**
     * Records whether the system advised showing a rationale just before the last request, so
     * onRequestPermissionsResult can compare it with the state after a denial.
     */
    private boolean rationaleShown;

    /**
     * Builds the body from the formatted "permission is needed" sentence plus a consequence for
     * the group; for a code other than 201 or 202, the label is empty and only a trailing space is
     * appended.
     */
    private String getDetailsText() {
        String permissionLabel = getPermissionLabel();
        String text  = String.format(getString(R.string.s_permission_is_needed_to_continue),StringsUtils.capitalizeString(permissionLabel));

        switch (requestCode) {
            case 201:
                text += " " + getString(R.string.Without_this_permission_you_wont_be_able_to_view_backup_and_manage_your_contacts);
                break;

            case 202:
                text += " " + getString(R.string.Without_this_permission_you_wont_be_able_to_view_call_log_and_dial);
                break;

            default:
                text += " ";
                break;
        }

        return text;
    }

    private String getPermissionLabel() {
        String permissionLabel = "";

        switch (requestCode) {
            case 201:
                permissionLabel = getString(R.string.Contacts).toLowerCase();
                break;

            case 202:
                permissionLabel = getString(R.string.Phone).toLowerCase();
                break;
        }
        return permissionLabel;
    }

    /**
     * Returns the permission set for the current code, or an empty array for any other code.
     */
    private String[] getPermissionList() {
        String[] permissionsList = new String[]{};

        switch (requestCode) {
            case 201:
                permissionsList = PermissionUtils.PERMISSIONS_CONTACTS;
                break;

            case 202:
                permissionsList = PermissionUtils.PERMISSIONS_PHONE;
                break;
        }
        return permissionsList;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 648 is handled here; the switch reads the field this.requestCode rather
        // than the parameter that shadows it, and the screen stays open if the permission is still
        // missing.
        if (requestCode == 648) {
            switch (this.requestCode) {
                case 201:
                    if (PermissionUtils.hasContactsPermissions(this)) {
                        setResult(RESULT_OK);
                        onBackPressed();
                    }
                    break;
                case 202:
                    if(PermissionUtils.hasPhonePermissions(this)){
                        setResult(RESULT_OK);
                        onBackPressed();
                    }
                    break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        // This must be read before the label, details and permission list are built, because all
        // of them switch on this field.
        requestCode = getIntent().getIntExtra(PERMISSION_CODE_KEY, 201);

        Button btn = (Button) findViewById(R.id.button);
        UiUtils.styleEnabledButton(btn, SettingsLogic.getPrimaryColor());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAppPermissions();
            }
        });


        String permissionLabel = getPermissionLabel();

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(String.format(getString(R.string.Allow_s_permission), permissionLabel));

        TextView details = (TextView) findViewById(R.id.details);
        details.setText(getDetailsText());

        ImageView image = (ImageView) findViewById(R.id.image);
        image.setImageResource(PackageLogic.getInstance().getAppAboutIconResId());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request is issued with the field as its code, so only 201 or 202 is expected here.
        if (requestCode == 201 || requestCode == 202) {

            // A full grant returns RESULT_OK; otherwise the settings dialog opens only when the
            // rationale check was false both before and after this denial, so a denial that turns
            // it true leaves the screen as it is.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                setResult(RESULT_OK);
                finish();

            } else if (!rationaleShown && !PermissionUtils.shouldShowRequestPermissionRationale(this, permissions)) {
                showAppSettingsDialog();
            }
        }
    }

    public void showAppSettingsDialog() {
        String appName = PackageLogic.getInstance().getAppName(this);
        String permissionLabel = getPermissionLabel();
        PermissionUtils.showOpenAppSettingsDialog(this, String.format(getString(R.string.Sadly_s_wont_work_without_access_to_your_s), appName, permissionLabel), null);
    }

    private void requestAppPermissions() {
        String[] permissions = getPermissionList();

        // The check is captured before requesting, so the result handler can compare it with what
        // the same check reports after the user answers.
        rationaleShown = PermissionUtils.shouldShowRequestPermissionRationale(this, permissions);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
}
