/*
 * Holds a company name, job title and department, with no logic.
 */
package com.milavio.vcards;

public class Organization
{
    public String company;
    public String title;
    public String department;
}
