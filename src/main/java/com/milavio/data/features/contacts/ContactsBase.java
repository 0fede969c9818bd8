/*
 * An empty abstract class that declares no fields or methods.
 */
package com.milavio.data.features.contacts;

public abstract class ContactsBase {
}
