/*
 * Adds shorthand RemoteViews extensions that set a child view's text, text size and visibility by
 * its id.
 */
package com.milavio.utils

import android.widget.RemoteViews
import android.view.View

fun RemoteViews.setText(id: Int, text: String) {
    setTextViewText(id, text)
}

fun RemoteViews.setTextSize(id: Int, size: Float) {
    setFloat(id, "setTextSize", size)
}

fun RemoteViews.setVisibleIf(id: Int, beVisible: Boolean) {
    // Hidden views are set to GONE, so they take no layout space.
    val visibility = if (beVisible) View.VISIBLE else View.GONE
    setViewVisibility(id, visibility)
}
