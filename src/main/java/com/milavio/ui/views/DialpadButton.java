/*
 * Draws one dialpad key as a vertical stack of two text views, a large digit above smaller
 * letters, both taken from XML attributes. All three constructors call applyAttributes, which
 * builds the children, and getDigit returns the digit text to callers handling the key.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.R;

public class DialpadButton extends LinearLayout {

    /**
     * Kept non-null, so getDigit returns an empty string rather than null when no digit attribute
     * is given.
     */
    private String digit = "";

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

    // One key: the digit over its letters, read from dialpadDigit and dialpadLetters.
    private void applyAttributes(AttributeSet atts) {
        String letters = null;
        // A key built in code has no attributes, so the digit is empty and the letters view
        // receives null, which TextView shows as empty text.
        if (atts != null) {
            TypedArray a = getContext().obtainStyledAttributes(atts, R.styleable.DialpadButton);
            digit = a.getString(R.styleable.DialpadButton_dialpadDigit);
            letters = a.getString(R.styleable.DialpadButton_dialpadLetters);
            // The values are read before recycle, because the TypedArray must not be used once it
            // is returned to the pool.
            a.recycle();
        }
        if (digit == null) {
            digit = "";
        }
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        TypedValue background = new TypedValue();
        // Passing true resolves theme references, so resourceId names the touch-feedback drawable;
        // setClickable lets that drawable show the pressed state.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        setBackgroundResource(background.resourceId);

        TextView digitView = new TextView(getContext());
        digitView.setText(digit);
        // Sizes are in sp, so both labels scale with the user's font size setting.
        digitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        addView(digitView);
        TextView lettersView = new TextView(getContext());
        lettersView.setText(letters);
        lettersView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        addView(lettersView);
    }

    public String getDigit() {
        return digit;
    }
}
