package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Every constructor goes through applyAttributes. The one-argument form passes null, so it must
 * accept a null attribute set.
 */
public class DialpadButton extends LinearLayout {

    public DialpadButton(Context context) {
        super(context);
        applyAttributes(null);
    }

    public DialpadButton(Context context, AttributeSet atts) {
        super(context, atts);
        applyAttributes(atts);
    }

    public DialpadButton(Context context, AttributeSet atts, int style) {
        super(context, atts, style);
        applyAttributes(atts);
    }

    private void applyAttributes(AttributeSet atts) {
    }
}
