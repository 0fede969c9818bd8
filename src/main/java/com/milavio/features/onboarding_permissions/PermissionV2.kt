/*
 * Describes the same onboarding permission groups as Permission, but moves ANSWER_PHONE_CALLS into
 * its own ManagePhoneCalls group so it can be requested apart from the other phone permissions.
 */
package com.milavio.features.onboarding_permissions

import android.Manifest
import android.os.Build

sealed class PermissionV2(val permissionsList: List<String>) {

    class Contacts(permissions: List<String> = listOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.GET_ACCOUNTS)
    ): PermissionV2(permissions)

    /**
     * On API 26 and up the list adds READ_PHONE_NUMBERS. Older releases get only the four shared
     * phone permissions.
     */
    class PhoneCalls(permissions: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) listOf(
        Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG
    ) else listOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG
    ),): PermissionV2(permissions)

    class ManagePhoneCalls(permissions: List<String> = listOf(Manifest.permission.ANSWER_PHONE_CALLS)): PermissionV2(permissions)
}
