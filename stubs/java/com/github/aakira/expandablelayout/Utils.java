// Stand-in for com.github.aakira's expandable layout (not on Maven Central): interpolators by the
// library's type numbers.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.*;

public class Utils {
    public static TimeInterpolator createInterpolator(int type) {
        switch (type) {
            case 1: return new AccelerateInterpolator();
            case 2: return new AnticipateInterpolator();
            case 3: return new AnticipateOvershootInterpolator();
            case 4: return new BounceInterpolator();
            case 5: return new DecelerateInterpolator();
            case 8: return new LinearInterpolator();
            case 10: return new OvershootInterpolator();
            default: return new AccelerateDecelerateInterpolator();
        }
    }
}
