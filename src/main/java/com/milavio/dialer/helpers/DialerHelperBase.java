/*
 * Abstract class with no fields, constructors or methods of its own.
 */
package com.milavio.dialer.helpers;

public abstract class DialerHelperBase {
}
