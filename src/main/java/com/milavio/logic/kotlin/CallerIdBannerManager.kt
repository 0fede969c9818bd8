/*
 * Limits the caller ID banner to a few sessions by counting shows in preferences. The in-memory
 * flag makes repeated bannerShowed calls within one process count only once.
 */
package com.milavio.logic.kotlin

import com.milavio.utils.FilesUtils

object CallerIdBannerManager {
    private val KEY_CALLER_ID_DIALOG_COUNT = "caller_id_enable_dialog_count"
    private val MAX_SESSIONS = 4
    private var bannerShowedFlag = false

    fun bannerShowed(){
        if(bannerShowedFlag)
            return
        bannerShowedFlag = true
        val count = FilesUtils.getIntFromPreferences(KEY_CALLER_ID_DIALOG_COUNT, 0)
        FilesUtils.saveToPreferences(KEY_CALLER_ID_DIALOG_COUNT, count+1)
    }

    fun isNeedCallerIdBanner(): Boolean {
        val count = FilesUtils.getIntFromPreferences(KEY_CALLER_ID_DIALOG_COUNT, 0)
        // Example: stored counts 0 to 3 ask for the banner, and from 4 on it stays hidden.
        return count < MAX_SESSIONS
    }
}
