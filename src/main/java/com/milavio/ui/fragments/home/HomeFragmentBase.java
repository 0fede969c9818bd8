/*
 * An empty abstract class with no fields or methods, so subclasses inherit nothing from it.
 */
package com.milavio.ui.fragments.home;

public abstract class HomeFragmentBase
{
}
