/*
 * Declares the public class AnalyticsUtilsFlurryOnly, which has no declared members.
 */
package com.milavio.utils;

public class AnalyticsUtilsFlurryOnly {
}
