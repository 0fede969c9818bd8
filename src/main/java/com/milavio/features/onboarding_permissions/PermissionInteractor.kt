/*
 * Holds the onboarding queue of permission groups still to be granted, filled at construction
 * according to app type. Callers read the head with getNextPermissionsRequest and pass the grant
 * results to isRequestSuccess, which drops the head only on success. They stop once
 * isAllPermissionsGranted is true.
 */
package com.milavio.features.onboarding_permissions

import com.milavio.logic.PackageLogic
import com.milavio.utils.PermissionUtils

class PermissionInteractor {

    private val pendingPermissions: MutableList<Permission>

    init {
        // App types 1 (contacts) and 2 (dialer) need call permissions as well, 3 and 4 only contacts
        pendingPermissions = when (PackageLogic.getInstance().appType) {
            1 -> {
                mutableListOf(Permission.Contacts(), Permission.PhoneCalls())
            }
            2 -> {
                mutableListOf(Permission.Contacts(), Permission.PhoneCalls())
            }
            3 -> {
                mutableListOf(Permission.Contacts())
            }
            4 -> {
                mutableListOf(Permission.Contacts())
            }
            else -> {
                throw IllegalArgumentException("App type " + PackageLogic.getInstance().appType + " not supported")
            }
        }
    }

    /**
     * first() throws NoSuchElementException on an empty queue, so check isAllPermissionsGranted
     * before calling.
     */
    fun getNextPermissionsRequest(): Permission = pendingPermissions.first()

    fun isAllPermissionsGranted() = pendingPermissions.isEmpty()

    fun isRequestSuccess(result: IntArray): Boolean {
        val success = PermissionUtils.verifyPermissions(result)
        if (success) {
            // A denied group stays at the head, so the next request asks for the same group again.
            pendingPermissions.removeFirst()
        }
        return success
    }

}
