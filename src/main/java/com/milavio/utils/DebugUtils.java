/*
 * Returns the current thread's numeric id as a log suffix, e.g. " (Thread: [12])".
 */
package com.milavio.utils;

public class DebugUtils {

    public static String getThreadSignature() {
        long tid = Thread.currentThread().getId();
        return String.format(" (Thread: [%s])", tid);
    }
}
