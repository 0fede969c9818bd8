/*
 * Declares an empty abstract class with no members in the merge package.
 */
package com.milavio.ui.fragments.merge;

public abstract class MergeFragmentContract {
}
