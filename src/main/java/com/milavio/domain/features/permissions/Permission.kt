/*
 * Groups Android permission names into feature sets under one sealed class, and each set exposes
 * its strings through permissionsList. Each default list is chosen from the running SDK level when
 * an instance is constructed, so two devices can get different lists for the same set. A caller
 * can also pass its own list to replace the default.
 */
package com.milavio.domain.features.permissions

sealed class Permission(val permissionsList: List<String>) {

    /*
   [Add Permission] should add its needed permission to this list.
   */
    class Contacts(permissions: List<String> = listOf(
                    "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS",
                    "android.permission.GET_ACCOUNTS")) : Permission(permissions)

    /**
     * From Android O on, this list holds six entries and includes READ_PHONE_NUMBERS and
     * ANSWER_PHONE_CALLS; on older versions it holds only the four permissions those versions
     * know.
     */
    class PhoneCalls(permissions: List<String> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        listOf(
            "android.permission.READ_PHONE_NUMBERS",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "android.permission.ANSWER_PHONE_CALLS",
        )
    } else {
        listOf(
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG"
        )
    }) : Permission(permissions)
    /**
     * Below TIRAMISU this list is empty, so a check that every entry is granted passes without
     * asking the system anything.
     */
    class Notifications(permissions: List<String> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        listOf("android.permission.POST_NOTIFICATIONS")
    } else {
        emptyList()
    }) : Permission(permissions)

    /**
     * Below O this list is empty as well.
     */
    class CallManagement(permissions: List<String> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        listOf("android.permission.MANAGE_OWN_CALLS", "android.permission.ANSWER_PHONE_CALLS")
    } else {
        emptyList()
    }) : Permission(permissions)
}
