/*
 * Shows a title and an optional subtitle. Setting a subtitle waits 150 ms, then measures how far
 * the title sits from a placeholder view and animates the title by that distance while fading the
 * subtitle in. Clearing the subtitle moves the title back to its layout position and hides the
 * subtitle. setTitle writes the same text to the title and the placeholder, so both measure the
 * same.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.utils.ThemeUtils;

public class TextWithSubtitleView extends RelativeLayout {
    private TextView titleView;
    private TextView titlePlaceholderView;
    private TextView subtitleView;
    /**
     * The vertical distance in pixels the title last moved toward the placeholder; it is 0 when no
     * subtitle is shown.
     */
    private int offsetY;

    /**
     * The same 150 ms, as an int for animation durations and as a long for postDelayed.
     */
    private final int animationDurationMs = 150;
    private final long animationDurationLong = 150;

    public TextWithSubtitleView(Context context) {
        super(context);
        initViews();
    }

    public TextWithSubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TextWithSubtitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Placeholder y minus title y on screen. For example, a placeholder at 320 and a title at 300
     * give 20, which moves the title down 20 px. Once the title has reached the placeholder, the
     * result is 0.
     */
    private int computeTitleOffset() {
        int[] titleLoc = new int[2];
        titleView.getLocationOnScreen(titleLoc);
        int[] titlePlaceHolderLoc = new int[2];
        titlePlaceholderView.getLocationOnScreen(titlePlaceHolderLoc);

        return titlePlaceHolderLoc[1] - titleLoc[1];
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.text_with_subtitle_view_layout, this, true);

        titleView = (TextView) findViewById(R.id.title_text_view);
        titlePlaceholderView = (TextView) findViewById(R.id.title_placeholder_text_view);
        subtitleView = (TextView) findViewById(R.id.subtitle_text_view);

        int titleColor = ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor());
        int subtitleColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor());
        titleView.setTextColor(titleColor);
        subtitleView.setTextColor(subtitleColor);

        offsetY = 0;
    }

    private void animateSubtitleIn() {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        // yBy moves relative to the title's current position. A second subtitle finds an offset of
        // 0 and so does not move the title again.
        titleView.animate().yBy(offsetY).setDuration(animationDurationMs).setInterpolator(interpolator).start();
        if (subtitleView.getAlpha() < 1) {
            subtitleView.animate().alpha(1.0f).setDuration(animationDurationMs).setInterpolator(interpolator).start();
        }
    }

    private void resetSubtitleState() {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        // Resetting translationY to 0 returns the title to its layout position however far yBy
        // moved it. The subtitle is hidden at once rather than faded.
        titleView.animate().translationY(0.0f).setDuration(animationDurationMs).setInterpolator(interpolator).start();
        subtitleView.setAlpha(0.0f);
        offsetY = 0;
    }

    public void setSubtitles(String subtitle) {
        final boolean subtitleMissing = subtitle == null || subtitle.isEmpty();

        // When no subtitle is shown and none is given, there is nothing to reset, so no work is
        // scheduled.
        if (subtitleMissing && subtitleView.getText().toString().isEmpty()) {
            return;
        }

        // A null subtitle shows as empty text.
        subtitleView.setText(subtitle);
        // The runnable runs later on the UI thread, so several quick calls each schedule their own
        // pass, in order.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (subtitleMissing) {
                    resetSubtitleState();
                } else {
                    offsetY = computeTitleOffset();
                    if (offsetY != 0) {
                        animateSubtitleIn();
                    }
                }
            }
        }, animationDurationLong);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titlePlaceholderView.setText(title);
    }

}
