/*
 * Holds a protocol string and a type label, with no logic.
 */
package com.milavio.vcards;

public class Im
{
    public String protocol;
    public String type;
}
