/*
 * Holds an account's descriptive fields and a list of raw ids. addId keeps that list free of
 * duplicates, and getIds hands out the same list object.
 */
package com.milavio.vcards;

import java.util.ArrayList;

public class Account
{
    public String name;
    public String type;
    public boolean visible;
    public String key;
    public String packageName;
    public String email;

    private ArrayList<Long> ids = new ArrayList<>();

    public void addId(long rawId)
    {
        if (!ids.contains(rawId))
        {
            ids.add(rawId);
        }
    }

    public ArrayList<Long> getIds()
    {
        return ids;
    }
}
