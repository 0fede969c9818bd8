/*
 * Class with no fields or methods; its instances hold no data.
 */
package com.milavio.events;

public class CallerIdEvent {
}
