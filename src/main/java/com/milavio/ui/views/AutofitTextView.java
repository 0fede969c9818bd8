package com.milavio.ui.views;

import android.content.Context;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.milavio.utils.FilesUtils;

/**
 * TextView that shrinks its font one pixel at a time until the wrapped text fits the measured
 * height, remembering the result in preferences per kind of text.
 */
public class AutofitTextView extends TextView{

    private Handler handler = new Handler();
    private Runnable resizeTask = new AutofitResizeRunnable(this);

    public AutofitTextView(Context context) {
        super(context);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence text = getText();
        String fontSizeKey = getFontSizeKey(text.toString());
        // 1000 is the default when nothing is saved yet, large enough that the comparison below
        // falls through to the fitting pass.
        float SavedFontSize = FilesUtils.getFloatFromPreferences(fontSizeKey, 1000f);
        if (getTextSize() > SavedFontSize){
            // if font size saved in preferences is smaller, we'll set the textView's font size to the smaller one.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, SavedFontSize);
        }
        else {
        /* Get the available width and height */
            float width = getMeasuredWidth();
            float height = getMeasuredHeight();

            // Nothing to fit against before the view has a real size.
            if (width < 1 || height < 1) return;
            int lines = 0;
            float lineHeight = 0;
            TextPaint textPaint = getPaint();
            // Counts wrapped lines by letting breakText consume as many characters as fit in the
            // width; empty text gives zero lines.
            for (int start = 0; start < text.length(); ) {
                lineHeight = getLineHeight();
                int textLen = textPaint.breakText(text, start, text.length(), true, width, null);
                start += Math.max(1, textLen);
                lines++;
            }
            // Example: 3 lines of 20px height gives 3*20 = 60px; line height already includes spacing.
            float totalHeight = lineHeight * lines;

            // Each pass shrinks by only 1px and posts the resize task, so fitting repeats across
            // layout passes until the text fits.
            if (totalHeight > height) {
                float fontSize = getTextSize() - 1;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                /* Save the new font size to preferences in order to use it on the next initialisation */
                FilesUtils.saveToPreferences(fontSizeKey, fontSize);

            /* Post the resize task again */
                handler.post(resizeTask);
            }
        }
    }

    private String getFontSizeKey(String text){
        // preference key for the font size, one per kind of dialpad text (# or *, digits, letters)
        String fontSizeKey;

        // Only the exact strings "#" or "*" get the star key; any other non-digit text shares the
        // letter key.
        if ("#".equals(text) || "*".equals(text)) fontSizeKey = "dialpad_star_font_size_2";
            else if (TextUtils.isDigitsOnly(text)) fontSizeKey = "dialpad_number_font_size_2";
            else fontSizeKey = "dialpad_letter_font_size_2";
        return fontSizeKey;
    }



}
