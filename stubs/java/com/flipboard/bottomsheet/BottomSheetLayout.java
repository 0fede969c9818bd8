// Stand-in for Flipboard's bottomsheet library, which no registry serves: only the members the app calls.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Shows one sheet view at its bottom, over its content; a tap above the sheet dismisses it. */
public class BottomSheetLayout extends FrameLayout {

    public enum State { HIDDEN, EXPANDED }

    private State state = State.HIDDEN;
    private View sheetView;
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public State getState() {
        return state;
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void showWithSheetView(View view) {
        if (sheetView != null) {
            removeView(sheetView);
        }
        sheetView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        state = State.EXPANDED;
    }

    public void dismissSheet() {
        if (state == State.HIDDEN) {
            return;
        }
        removeView(sheetView);
        sheetView = null;
        state = State.HIDDEN;
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == State.HIDDEN) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < sheetView.getTop()) {
            dismissSheet();
        }
        return true;
    }
}
