/*
 * Base for merge list rows: holds the id and a type code that the MergeGroup and MergeItem
 * constructors set to TYPE_GROUP or TYPE_ITEM.
 */
package com.milavio.data.merge;

public abstract class MergeListItem
{
    public static int TYPE_GROUP = 5000;
    public static int TYPE_ITEM = 5001;
    protected long _id;
    protected int _type;
    public MergeListItem(long id)
    {
        this._id = id;
    }
    public long getId()
    {
        return _id;
    }
    public int getType()
    {
        return _type;
    }
    public void setId(long id)
    {
        this._id = id;
    }
}
