package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The home screen pager. While it is disabled (setEnabled(false)) it ignores touches, so the pages
 * cannot be swiped.
 */
public class AppSectionsViewPager extends ViewPager {

    public AppSectionsViewPager(Context context) {
        super(context);
    }

    public AppSectionsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
