/*
 * Holds one event's date, stored as a string, and its type.
 */
package com.milavio.vcards;

public class Event
{
    public String date;
    public String type;
}
