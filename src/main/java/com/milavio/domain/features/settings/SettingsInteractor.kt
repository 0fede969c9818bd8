package com.milavio.domain.features.settings

import com.milavio.domain.features.preferences.PreferencesRepository

class SettingsInteractor(
    private val preferencesRepository: PreferencesRepository,
    private val themeProvider: ThemeProvider
) {
    /**
     * Each getter asks themeProvider on every read, so nothing is cached here.
     */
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
}
