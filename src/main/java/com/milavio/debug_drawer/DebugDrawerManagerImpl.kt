package com.milavio.debug_drawer

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.milavio.utils.AppUtils
import com.milavio.utils.DebugDrawerManager
import com.milavio.utils.DeviceUtils
import com.milavio.utils.UrlUtils

/**
 * In debuggable builds, wraps the activity's content in a drawer whose end-side panel shows the
 * server, device id and app version. Release builds are left untouched.
 */
class DebugDrawerManagerImpl : DebugDrawerManager {
    override fun initDebugDrawer(activity: Activity) {
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        val content: ViewGroup = activity.findViewById(android.R.id.content) ?: return
        val appView = content.getChildAt(0) ?: return
        content.removeView(appView)
        val drawer = DrawerLayout(activity)
        drawer.addView(appView, DrawerLayout.LayoutParams(MATCH, MATCH))
        val panel = TextView(activity).apply {
            text = "Server: ${UrlUtils.getBaseUrl()}\nDevice: ${DeviceUtils.getDeviceUniqueID(activity)}" +
                "\nVersion: ${AppUtils.getVersionName(activity)}"
            setBackgroundColor(Color.WHITE)
            setPadding(32, 32, 32, 32)
        }
        drawer.addView(panel, DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, MATCH, Gravity.END))
        content.addView(drawer, ViewGroup.LayoutParams(MATCH, MATCH))
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
