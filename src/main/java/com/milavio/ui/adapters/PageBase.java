/*
 * Declares an abstract class with no fields or methods for subclasses to inherit.
 */
package com.milavio.ui.adapters;

public abstract class PageBase {
	
}
