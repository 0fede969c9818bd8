// Stand-in for com.github.aakira's expandable layout (not on Maven Central): a RelativeLayout that
// shows or hides its content, toggle() animating its height.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {
    private boolean expanded = true;
    private ExpandableLayoutListenerAdapter listener;
    private ValueAnimator animator;

    public ExpandableRelativeLayout(Context context) { super(context); }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setListener(ExpandableLayoutListenerAdapter listener) { this.listener = listener; }

    public void setExpanded(boolean expanded) {
        stop();
        this.expanded = expanded;
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setVisibility(expanded ? VISIBLE : GONE);
        requestLayout();
    }

    private void stop() {
        if (animator != null) { animator.removeAllListeners(); animator.cancel(); }
    }

    public void toggle() {
        stop();
        expanded = !expanded;
        if (listener != null) {
            if (expanded) listener.onPreOpen(); else listener.onPreClose();
        }
        int from = getVisibility() == VISIBLE ? getHeight() : 0, to = 0;
        if (expanded) {
            View parent = (View) getParent();
            measure(MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            to = getMeasuredHeight();
            getLayoutParams().height = from;
            setVisibility(VISIBLE);
        }
        final boolean open = expanded;
        animator = ValueAnimator.ofInt(from, to).setDuration(300);
        animator.addUpdateListener(a -> { getLayoutParams().height = (int) a.getAnimatedValue(); requestLayout(); });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setVisibility(open ? VISIBLE : GONE);
                requestLayout();
            }
        });
        animator.start();
    }
}
