/*
 * Holds a number and type label as strings; toString renders both single-quoted, like
 * Phone{number='123', type='home'}.
 */
package com.milavio.vcards;

public class Phone
{
    public String number;
    public String type;

    @Override
    public String toString()
    {
        return "Phone{" +
                "number='" + number + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
