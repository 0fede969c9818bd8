/*
 * Builds a Material theme from the stored settings colors and a fixed type scale, then draws the
 * content on a Surface. The primary color may be passed in to override the stored one. The other
 * colors are resource IDs from SettingsInteractor, resolved through colorResource, so AppTheme
 * must run inside composition.
 */
package com.milavio.dialer.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.milavio.domain.features.settings.SettingsInteractor

@Composable
fun AppTheme(
    settingsInteractor: SettingsInteractor,
    primaryColor: Int? = null,
    content: @Composable () -> Unit
) {
    val colors = lightColors(
        primary = Color(primaryColor ?: settingsInteractor.getPrimaryColor()),
        secondary = colorResource(id = settingsInteractor.getSubtitleColor()),
        background = colorResource(id = settingsInteractor.getScreenBackgroundColor()),
        surface = colorResource(id = settingsInteractor.getScreenBackgroundColor()),
        onBackground = colorResource(id = settingsInteractor.getTitleColor()),
        onSurface = colorResource(id = settingsInteractor.getTitleColor()),
    )

    val typography = Typography(
        h1 = TextStyle(
            fontWeight = FontWeight.Normal,
            fontSize = 26.sp,
            letterSpacing = 0.sp
        ),
        body1 = TextStyle(
            fontWeight = FontWeight.Normal,
            fontSize = 18.sp,
            letterSpacing = 0.0.sp
        ),
        body2 = TextStyle(
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp,
            letterSpacing = 0.sp
        ),
        caption = TextStyle(
            fontWeight = FontWeight.Normal,
            fontSize = 11.sp,
            letterSpacing = 0.1.sp
        )
    )

    MaterialTheme(
        colors = colors,
        typography = typography
    ) {
        // Surface fills with the theme's surface color and sets onSurface as the content color.
        Surface {
            content()
        }
    }
}
