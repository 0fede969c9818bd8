/*
 * Small Context helpers for install state, system services, platform version checks and permission
 * checks.
 */
package com.milavio.utils

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

import androidx.annotation.ChecksSdkIntAtLeast
import androidx.core.content.ContextCompat

/**
 * True when the package's first install time equals its last update time, which holds until the
 * app is first updated after installing.
 */
fun Context.isFreshInstall(): Boolean {

    val packageInfo = packageManager.getPackageInfo(this.packageName, 0)

    val firstInstallTime = packageInfo.firstInstallTime
    val lastUpdateTime = packageInfo.lastUpdateTime

    return firstInstallTime == lastUpdateTime
}

/**
 * The cast assumes the platform returns a NotificationManager for this service name; powerManager
 * below relies on the same assumption for PowerManager.
 */
val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/**
 * The annotation lets lint treat code guarded by these checks as running on at least that API
 * level.
 */
@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.S)
fun isSPlus() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.Q)
fun isQPlus() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

val Context.powerManager: PowerManager
    get() = getSystemService(Context.POWER_SERVICE) as PowerManager

/**
 * The result is compared with PERMISSION_GRANTED, so a denied permission or any other result gives
 * false.
 */
fun Context.isHavePermission(permission: String): Boolean {

    return ContextCompat.checkSelfPermission(
        this,
        permission
    ) == PackageManager.PERMISSION_GRANTED
}
