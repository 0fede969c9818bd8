/*
 * Adapts the domain ThemeProvider to the app's static helpers: the primary color comes from
 * SettingsLogic and every other color from ThemeUtils. The class holds no state, so each call
 * returns whatever the helper gives at that moment.
 */
package com.milavio.di

import com.milavio.domain.features.settings.ThemeProvider
import com.milavio.logic.SettingsLogic
import com.milavio.utils.ThemeUtils

class ThemeProviderImpl : ThemeProvider {

    override fun getPrimaryColor(): Int {
        return SettingsLogic.getPrimaryColor()
    }

    override fun getHeadlineTextColor(): Int = ThemeUtils.getHeadlineTextColor()

    override fun getTitleColor(): Int = ThemeUtils.getTitleColor()

    override fun getSubtitleColor(): Int = ThemeUtils.getSubtitleColor()

    override fun getSubtitleExtraColor(): Int = ThemeUtils.getSubtitleExtraColor()

    override fun getScreenBackgroundColor(): Int = ThemeUtils.getScreenBackgroundColor()
}
