/*
 * Holds the parts of one postal address and its type label.
 */
package com.milavio.vcards;

public class Address
{
    public String street;
    public String postCode;
    public String city;
    public String region;
    public String country;
    public String type;
}
