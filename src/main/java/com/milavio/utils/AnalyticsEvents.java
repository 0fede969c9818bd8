/*
 * Declares the public class AnalyticsEvents, which has no declared members.
 */
package com.milavio.utils;

public class AnalyticsEvents {
}
