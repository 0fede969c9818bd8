/*
 * Empty abstract class that has no members beyond its implicit constructor.
 */
package com.milavio.ui.fragments.home;

public abstract class HomeComponent {}
