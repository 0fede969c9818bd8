/*
 * Answers whether the app holds the access each feature needs, and builds lists of the permissions
 * still to request. Runtime permissions are checked one by one against the Permission lists, and
 * special access such as overlay, notification policy and notification listener is read from
 * system services and settings. Each list getter builds a new Permission instance on every call.
 */
package com.milavio.domain.features.permissions

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat

class PermissionProvider(private val context: Context) {


    /**
     * Both the phone set and the contacts set must be fully granted.
     */
    fun hasDialerPermissions() =
        areAllPermissionsGranted(permissionsPhone) && areAllPermissionsGranted(permissionsContacts)

    fun hasDrawOverAppsPermissions() = Settings.canDrawOverlays(context)

    fun hasMutePermission(): Boolean {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // If the notification service cannot be obtained as a NotificationManager, the check
        // reports true.
        return notificationManager?.isNotificationPolicyAccessGranted ?: true
    }


    /**
     * Reads the secure setting that lists the enabled notification listeners; a null value means
     * there are none.
     */
    fun hasNotificationAccess(): Boolean {
        val byName =
            Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
        // This is a substring match on the package name, not an exact match on a component.
        return byName != null && byName.contains(context.packageName)
    }

    fun hasNotificationsPermissions() =
        areAllPermissionsGranted(permissionsNotifications)

    fun hasPhonePermissions() = areAllPermissionsGranted(permissionsPhone)
    fun hasContactsPermissions() = areAllPermissionsGranted(permissionsContacts)

    fun hasBackupMergePermissions() = areAllPermissionsGranted(permissionsContacts)

    /**
     * Takes the result array from a permission request callback and is true only when the array is
     * non-empty and every entry is PERMISSION_GRANTED.
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        // An empty array, such as one from an interrupted request, counts as not granted.
        if (grantResults.isEmpty()) {
            return false
        }

        return grantResults.any { result -> result != PackageManager.PERMISSION_GRANTED }
            .not()

    }

    /**
     * An empty list yields true, because any() finds nothing to reject.
     */
    private fun areAllPermissionsGranted(permissions: List<String>): Boolean {
        return permissions.any { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        }.not()
    }

    val permissionsNotifications: List<String>
        get() = Permission.Notifications().permissionsList

    val permissionsContacts: List<String>
        get() = Permission.Contacts().permissionsList

    val permissionsPhone: List<String>
        get() = Permission.PhoneCalls().permissionsList



    /**
     * A whole set is added if any one of its permissions is missing. The contacts set comes first,
     * then the phone set, and the result is empty when both are granted.
     */
    fun getDialerPermissions(): List<String> {
            val newPermissionsArray = ArrayList<String>()
            if (!hasContactsPermissions()) {
                newPermissionsArray.addAll(permissionsContacts)
            }
            if (!hasPhonePermissions()) {
                newPermissionsArray.addAll(permissionsPhone)
            }

            return newPermissionsArray
        }

    fun getBackupMergePermission(): List<String> {
            val permissions = ArrayList<String>()
            if (!hasContactsPermissions()) {
                permissions.addAll(permissionsContacts)
            }
            return permissions
        }

}
