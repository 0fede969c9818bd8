/*
 * Holds one email address and its type label, with no logic.
 */
package com.milavio.vcards;

public class Email
{
    public String address;
    public String type;
}
