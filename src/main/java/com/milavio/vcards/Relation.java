/*
 * Holds a related person's name and the relation's type label.
 */
package com.milavio.vcards;

public class Relation
{
    public String type;
    public String name;
}
