/*
 * Adds a cancelable flag to the flipboard BottomSheetLayout. Every constructor sets the flag to
 * true. While it is false, the back key and touches reaching this layout are consumed, so the
 * sheet cannot be closed by either.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.flipboard.bottomsheet.BottomSheetLayout;

public class SimplerBottomSheet extends BottomSheetLayout {

    private boolean cancelable;

    public SimplerBottomSheet(Context context) {
        super(context);
        initDefaults();
    }

    public SimplerBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public SimplerBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    private void initDefaults(){
        cancelable = true;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Returning true consumes Back before the input method or the base class sees it.
        if (!cancelable && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches are consumed before the base class can act on them, including its handling of
        // taps outside the sheet.
        if (!cancelable) {
            return true;
        }
        return super.onTouchEvent(event);
    }

}
