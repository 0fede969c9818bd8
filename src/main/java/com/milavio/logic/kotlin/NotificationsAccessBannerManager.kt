/*
 * Decides whether to show the notification-access banner and checks whether the app has that
 * access. Dismissals are counted in preferences. While fewer than two are stored, the banner is
 * always wanted. After that, it is wanted only if it was shown in this process and has not been
 * dismissed since.
 */
package com.milavio.logic.kotlin

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.milavio.utils.FilesUtils
import com.milavio.utils.PermissionUtils

object NotificationsAccessBannerManager {
    private val KEY_NOTIFICATIONS_ACCESS_BANNER_COUNT = "notifications_access_banner_count"
    private val MAX_SESSIONS = 2
    private var bannerShowedFlag = false
    private var dismissed = false

    fun bannerShowed(){
        if(bannerShowedFlag)
            return
        bannerShowedFlag = true
    }

    fun dismiss(){
        dismissed = true
        val count = FilesUtils.getIntFromPreferences(KEY_NOTIFICATIONS_ACCESS_BANNER_COUNT, 0)
        FilesUtils.saveToPreferences(KEY_NOTIFICATIONS_ACCESS_BANNER_COUNT, count+1)
    }

    fun isHaveNotificationAccess(context: Context?): Boolean {
        if(context==null)
            return false

        val pkgNames = NotificationManagerCompat.getEnabledListenerPackages(context)
        // Access needs both things: the app is an enabled notification listener, and it holds the
        // notification permission.
        return pkgNames.contains(context.packageName) && PermissionUtils.hasNotificationPermission(context)
    }

    fun isNeedNotificationsAccessBanner(): Boolean {
        val count = FilesUtils.getIntFromPreferences(KEY_NOTIFICATIONS_ACCESS_BANNER_COUNT, 0)
        if(count < MAX_SESSIONS)
            return true
        return bannerShowedFlag && !dismissed
    }
}
