/*
 * Declares the single hook that sets up a debug drawer for a given activity.
 */
package com.milavio.utils

import android.app.Activity

interface DebugDrawerManager {
    fun initDebugDrawer(activity: Activity)
}
