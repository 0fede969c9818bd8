/*
 * Provides theme-tinting helpers. colorStateListOf builds a ColorStateList from state-to-color
 * pairs. The two setThemeColor extensions use it to color a switch track and a checked text view's
 * check mark: the primary color when checked, and the side-menu icon color otherwise.
 */
package com.milavio.utils

import android.content.res.ColorStateList
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.milavio.logic.SettingsLogic

/**
 * The pairs are unzipped into parallel state and color arrays in the given order. The first
 * matching state set wins, and an empty set matches every state, so the catch-all pair must come
 * last.
 */
fun colorStateListOf(vararg mapping: Pair<IntArray, Int>): ColorStateList {
    val (states, colors) = mapping.unzip()
    return ColorStateList(states.toTypedArray(), colors.toIntArray())
}

fun SwitchCompat.setThemeColor() {
    val sideMenuIconColor = ColorUtils.setAlphaComponent(
        ContextCompat.getColor(
            context, ThemeUtils.getSideMenuIconsColorResId()
        ), 97
    )

    val accentColor = ColorUtils.setAlphaComponent(SettingsLogic.getPrimaryColor(), 138)

    val trackStateList = colorStateListOf(
        intArrayOf(android.R.attr.state_checked) to accentColor,
        intArrayOf() to sideMenuIconColor
    )


    thumbTintList = UiUtils.getCheckboxColorStateList(context)
    trackTintList = trackStateList
}

fun AppCompatCheckedTextView.setThemeColor() {
    val sideMenuColor = ContextCompat.getColor(context, ThemeUtils.getSideMenuIconsColorResId())
    val accentColor = SettingsLogic.getPrimaryColor()
    val checkBoxColorStateList = colorStateListOf(
        intArrayOf(android.R.attr.state_checked) to accentColor,
        intArrayOf() to sideMenuColor
    )
    // Only the left compound drawable (index 0) is tinted. If it is null, nothing happens.
    compoundDrawables.getOrNull(0)?.setTintList(checkBoxColorStateList)
}
