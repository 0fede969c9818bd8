/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package com.milavio.services;

public abstract class ServiceMarkerThree {
}
