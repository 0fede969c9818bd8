/*
 * Defines the groups of Android runtime permissions that onboarding requests together. Each
 * subclass carries its group as a string list, which callers pass to a single permission request.
 */
package com.milavio.features.onboarding_permissions

import android.Manifest
import android.os.Build

sealed class Permission(val permissionsList: List<String>) {

    class Contacts(permissions: List<String> = listOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.GET_ACCOUNTS
    )): Permission(permissions)

    /**
     * The list is chosen when an instance is built. On API 26 and up it adds READ_PHONE_NUMBERS
     * and ANSWER_PHONE_CALLS, which older releases do not have.
     */
    class PhoneCalls(permissions: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) listOf(
        Manifest.permission.READ_PHONE_NUMBERS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.ANSWER_PHONE_CALLS
    ) else listOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG
    )): Permission(permissions)

}
