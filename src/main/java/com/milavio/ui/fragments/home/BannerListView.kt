/*
 * Lets a Compose header in the list's first row keep its own touches, while touches below it still
 * go to normal list handling.
 */
package com.milavio.ui.fragments.home

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ListView
import androidx.compose.ui.platform.ComposeView
import timber.log.Timber
import kotlin.math.abs

class BannerListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ListView(context, attrs, defStyleAttr) {

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {

        Timber.d(ev.toString())
        if (firstVisiblePosition == 0 && getChildAt(0) != null && getChildAt(0) is ComposeView
            && (ev?.actionMasked == MotionEvent.ACTION_DOWN
                    || ev?.actionMasked == MotionEvent.ACTION_MOVE
                    || ev?.actionMasked == MotionEvent.ACTION_UP)
        ) {
            val cmp = getChildAt(0) as ComposeView
            // Visible bottom edge of the header in list coordinates: a height of 300 scrolled to y
            // = -100 gives 200, so a touch at y 150 is not intercepted.
            val relativeY = cmp.measuredHeight - abs(cmp.y)

            if (ev.y < relativeY) {
                return false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
