package com.milavio.utils;

import android.content.Context;
import android.os.Build;

import com.milavio.logic.PackageLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags attached to support requests, so a request tells which app, version and device sent it.
 */
public class SupportUtils {

    public static List<String> getZendeskTags(Context context) {
        List<String> tags = new ArrayList<>();
        tags.add(tag(PackageLogic.getInstance().getAppName(context)));
        tags.add("version_" + tag(AppUtils.Companion.getVersionName(context)));
        tags.add("android_" + tag(Build.VERSION.RELEASE));
        tags.add(tag(Build.MANUFACTURER + "_" + Build.MODEL));
        return tags;
    }

    // tags are single lower-case words
    private static String tag(String value) {
        return String.valueOf(value).trim().toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", "_");
    }
}
