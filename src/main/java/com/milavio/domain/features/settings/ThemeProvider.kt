/*
 * Supplies theme colours as Int values, one method per colour SettingsInteractor reads.
 */
package com.milavio.domain.features.settings

interface ThemeProvider {
    fun getTitleColor(): Int
    fun getSubtitleColor(): Int
    fun getSubtitleExtraColor(): Int
    fun getHeadlineTextColor(): Int
    fun getScreenBackgroundColor(): Int
    fun getPrimaryColor(): Int
}
