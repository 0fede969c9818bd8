/*
 * Exposes the screen's theme colours as read-only Int properties. Each getter forwards to the
 * injected ThemeProvider on every read, so nothing is cached and a change in the provider shows up
 * on the next access. The plain functions at the end return the same values as the properties.
 */
package com.milavio.domain.features.settings

import com.milavio.domain.features.preferences.PreferencesRepository

class SettingsInteractor(
    private val preferencesRepository: PreferencesRepository,
    private val themeProvider: ThemeProvider
) {
    val titleColor: Int
        get() = themeProvider.getTitleColor()
    val subtitleColor: Int
        get() = themeProvider.getSubtitleColor()
    val subtitleExtraColor: Int
        get() = themeProvider.getSubtitleExtraColor()

    val headlineTextColor: Int
        get() = themeProvider.getHeadlineTextColor()

    val screenBackgroundColor: Int
        get() = themeProvider.getScreenBackgroundColor()

    val primaryColor: Int
        get() = themeProvider.getPrimaryColor()

    // Function forms for the callers that use them (JVM names differ from the getters above).
    @JvmName("primaryColorOf") fun getPrimaryColor() = primaryColor
    @JvmName("subtitleColorOf") fun getSubtitleColor() = subtitleColor
    @JvmName("titleColorOf") fun getTitleColor() = titleColor
    @JvmName("screenBackgroundColorOf") fun getScreenBackgroundColor() = screenBackgroundColor
}
