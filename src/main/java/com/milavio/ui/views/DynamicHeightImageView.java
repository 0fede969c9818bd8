/*
 * An ImageView whose height follows its width: with a positive heightRatio, onMeasure sets the
 * height to width times the ratio; otherwise normal ImageView measuring applies.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DynamicHeightImageView extends ImageView{

    private double heightRatio;

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicHeightImageView(Context context) {
        super(context);
    }

    public void setHeightRatio(double ratio) {
        // Layout is requested only on a real change, so repeated calls with the same ratio do not
        // remeasure.
        if (ratio != heightRatio) {
            heightRatio = ratio;
            requestLayout();
        }
    }

    public double getHeightRatio() {
        return heightRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio > 0.0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 301 with ratio 0.5 gives 150.5, truncated to 150 px.
            int height = (int) (width * heightRatio);
            setMeasuredDimension(width, height);
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
