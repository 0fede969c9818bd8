/*
 * Sends permission checks and permission-list lookups to a PermissionProvider obtained through
 * Koin, and adds the app-level pieces around them. It picks which permission set and display name
 * apply depending on whether PackageLogic reports a dialer or contacts app, and it builds the
 * explanation text shown to the user. It also offers a dialog whose positive button opens this
 * app's system settings page. Every static method shares one lazy provider handle, but the array
 * fields read it when the class is initialised, so Koin must already supply a PermissionProvider
 * before anything touches this class.
 */
package com.milavio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.milavio.R;
import com.milavio.domain.features.permissions.PermissionProvider;
import com.milavio.logic.PackageLogic;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

@SuppressWarnings("WeakerAccess")
public abstract class PermissionUtils {

    /**
     * Resolved on the first getValue() call and then reused by every method below.
     */
    private static final Lazy<PermissionProvider> permissionProvider = KoinJavaComponent.<PermissionProvider>inject(PermissionProvider.class);

    /**
     * Computed once at class initialisation by copying the provider's lists into arrays, so later
     * changes in the provider do not show up here.
     */
    public static String[] PERMISSIONS_CONTACTS = permissionProvider.getValue().getPermissionsContacts().toArray(new String[0]);
    public static String[] PERMISSIONS_PHONE =    permissionProvider.getValue().getPermissionsPhone().toArray(new String[0]);

    /**
     * Distinct codes that let result callbacks tell requests apart; this class itself only uses
     * REQUEST_APP_SETTINGS_PERMISSIONS, in startAppSettingsActivity.
     */
    public static final int REQUEST_CODE_SET_DEFAULT_DIALER = 300;
    public static final int REQUEST_BACKUP_MERGE = 204;
    public static final int REQUEST_CONTACTS = 201;
    public static final int REQUEST_PHONE = 202;
    public static final int REQUEST_STORAGE = 203;
    public static final int REQUEST_PERMISSION_ACTIVITY = 205;
    public static final int REQUEST_APP_SETTINGS_PERMISSIONS = 648;

    public static boolean verifyPermissions(int[] grantResults) {
        return permissionProvider.getValue().verifyPermissions(grantResults);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        // Returns true as soon as any one permission needs a rationale; an empty array returns
        // false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasNotificationAccess(Context context) {
        return permissionProvider.getValue().hasNotificationAccess();
    }

    public static boolean hasPhonePermissions(Context context) {
        return permissionProvider.getValue().hasPhonePermissions();
    }

    public static boolean hasContactsPermissions(Context context) {
        return permissionProvider.getValue().hasContactsPermissions();
    }

    /**
     * Dialer access needs both sets: true only when the contacts and phone permissions are both
     * held.
     */
    public static boolean hasDialerAppPermissions(Context context) {
        return permissionProvider.getValue().hasContactsPermissions() && permissionProvider.getValue().hasPhonePermissions();
    }

    public static boolean hasDrawOverAppsPermissions(Context context) {
        return permissionProvider.getValue().hasDrawOverAppsPermissions();
    }

    public static boolean hasMutePermission(Context context){
        return permissionProvider.getValue().hasMutePermission();
    }

    /**
     * Backup merge counts as granted whenever contacts permissions are held; no other check is
     * made.
     */
    public static boolean hasBackupsMergePermissions(Context context) {
        return permissionProvider.getValue().hasContactsPermissions();
    }

    public static String[] getDialerAppPermission(Context context) {
        return permissionProvider.getValue().getDialerPermissions().toArray(new String[0]);
    }

    public static String[] getBackupMergePermission(Context context) {
        return permissionProvider.getValue().getBackupMergePermission().toArray(new String[0]);
    }

    public static String[] getAppPermissionList(Context context){
        PackageLogic packageLogic = PackageLogic.getInstance();
        // An app that is neither a dialer nor a contacts app only needs the contacts array;
        // otherwise the provider's dialer list is returned. getAppPermissionName and
        // hasAppPermission use the same test, so the three stay in step.
        if (!packageLogic.isDialerApp() && !packageLogic.isContactsApp()){
            return PERMISSIONS_CONTACTS;
        }

        return getDialerAppPermission(context);
    }

    public static String getAppPermissionName(Context context){
        PackageLogic packageLogic = PackageLogic.getInstance();
        // Contacts label for other apps, Phone and Contacts label for dialer or contacts apps.
        if (!packageLogic.isDialerApp() && !packageLogic.isContactsApp()){
            return context.getString(R.string.Contacts);
        }

        return context.getString(R.string.Phone_and_Contacts);
    }

    public static boolean hasAppPermission(Context context){
        PackageLogic packageLogic = PackageLogic.getInstance();
        // Contacts permissions are enough unless the app is a dialer or contacts app, which also
        // needs phone permissions through hasDialerAppPermissions.
        if (!packageLogic.isContactsApp() && !packageLogic.isDialerApp()){
            return hasContactsPermissions(context);
        }

        return hasDialerAppPermissions(context);
    }

    public static boolean hasNotificationPermission(Context context){
        return permissionProvider.getValue().hasNotificationsPermissions();
    }

    public static String getPhonePermissionDetailedMessage(Context context){
        // Joins two localized strings with a space; the second is a template whose %s is filled
        // with the Phone label.
        return String.format("%s %s", context.getString(R.string.Phone_permission_is_needed_to_view_call_log_and_dial), String.format(context.getString(R.string.Please_enable_your_s_permission_in_settings), context.getString(R.string.Phone)));
    }

    public static String getContactsPermissionDetailedMessage(Context context){
        // Both halves are templates, and each has its %s filled with the Contacts label.
        return String.format("%s %s", String.format(context.getString(R.string.s_permission_is_needed_to_continue), context.getString(R.string.Contacts)), String.format(context.getString(R.string.Please_enable_your_s_permission_in_settings), context.getString(R.string.Contacts)));
    }

    public static String getBackupPermissionDetailedMessage(Context context){
        // Same pattern as the phone message, with the Storage label.
        return String.format("%s %s", context.getString(R.string.Storage_permission_is_needed_to_backup_your_contacts), String.format(context.getString(R.string.Please_enable_your_s_permission_in_settings), context.getString(R.string.Storage)));
    }

    public static void startAppSettingsActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI built from the activity's own package name makes the settings page show
        // this app.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The result comes back to the activity's onActivityResult under
        // REQUEST_APP_SETTINGS_PERMISSIONS, where callers can recheck permissions after the user
        // returns.
        activity.startActivityForResult(intent, REQUEST_APP_SETTINGS_PERMISSIONS);
    }

    public static void showOpenAppSettingsDialog(final Activity activity, String detailedMessage, DialogInterface.OnClickListener cancelListener) {
        // The Later button passes its click to cancelListener, and the positive button opens the
        // settings page through startAppSettingsActivity.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.Permission_needed))
                .setMessage(detailedMessage)
                .setNegativeButton(activity.getString(R.string.Later), cancelListener)
                .setPositiveButton(activity.getString(R.string.Lets_do_this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettingsActivity(activity);
                    }
                })
                .create()
                .show();
    }

    /** The settings dialog without a Later button; cancelListener runs when it is dismissed by back or outside touch. */
    public static void showOpenAppSettingsDialogNoLater(final Activity activity, String detailedMessage, DialogInterface.OnCancelListener cancelListener) {
        // Same dialog minus the negative button, so the user either opens settings or cancels.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.Permission_needed))
                .setMessage(detailedMessage)
                .setOnCancelListener(cancelListener)
                .setPositiveButton(activity.getString(R.string.Lets_do_this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettingsActivity(activity);
                    }
                })
                .create()
                .show();
    }
}
