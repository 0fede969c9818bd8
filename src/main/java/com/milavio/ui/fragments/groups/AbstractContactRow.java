/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.milavio.ui.fragments.groups;

public abstract class AbstractContactRow {
}
