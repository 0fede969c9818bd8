/*
 * Reads this app's version code and version name from the package manager.
 */
package com.milavio.utils

import android.content.Context

class AppUtils {

    companion object {

        fun getVersionCode(context: Context): Int {

            return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        }

        fun getVersionName(context: Context): String? {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Any ".prod" in the name is removed, so "2.4.1.prod" becomes "2.4.1"; a null name
            // stays null.
            return pInfo.versionName?.replace(".prod", "")
        }
    }
}
