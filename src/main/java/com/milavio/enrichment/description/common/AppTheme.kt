/*
 * Builds a light Material theme from the settings and wraps the given content in it, inside a
 * Surface that paints the themed background.
 */
package com.milavio.enrichment.description.common

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.milavio.domain.features.settings.SettingsInteractor

@Composable
fun AppTheme(
    settingsInteractor: SettingsInteractor,
    primaryColor: Int? = null,
    content: @Composable () -> Unit
) {

    // An explicit primaryColor overrides the one from settings; both are raw ARGB ints, unlike the
    // two resource ids below.
    val primary = Color(primaryColor ?: settingsInteractor.primaryColor)
    val screenBackground = colorResource(id = settingsInteractor.screenBackgroundColor)
    val title = colorResource(id = settingsInteractor.titleColor)

    // Background and surface share one color, and so do the text colors drawn on them.
    val colors = lightColors(
        primary = primary,
        background = screenBackground,
        surface = screenBackground,
        onBackground = title,
        onSurface = title
    )
    MaterialTheme(colors = colors) {
        Surface {
            content()
        }
    }
}
