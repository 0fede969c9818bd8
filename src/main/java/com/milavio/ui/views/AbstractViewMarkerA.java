/*
 * Declares an empty abstract class with no members or behavior of its own.
 */
package com.milavio.ui.views;

public abstract class AbstractViewMarkerA {
}
