/*
 * Empty abstract class with no members, state or behavior.
 */
package com.milavio.ui.fragments.filters;

public abstract class AbstractFiltersPlaceholder {
}
