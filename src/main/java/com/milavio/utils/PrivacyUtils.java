/*
 * Decides whether the GDPR popup is shown; always answers true, ignoring the context.
 */
package com.milavio.utils;

import android.content.Context;

public abstract class PrivacyUtils {

    public static boolean shouldShowGdprPopup(Context context){
        return true;
    }
}
