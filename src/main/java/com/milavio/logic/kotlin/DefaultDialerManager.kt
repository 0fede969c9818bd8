/*
 * Keeps an in-memory flag, true at start, saying whether the default-dialer popup is still needed.
 */
package com.milavio.logic.kotlin

object DefaultDialerManager {
    private var needDialerPopUp = true

    fun isNeedDialerPopUp(): Boolean {
        return needDialerPopUp
    }

    fun setNeedDialerPopUp(isNeedDialerPopUp: Boolean) {
        needDialerPopUp = isNeedDialerPopUp
    }
}
