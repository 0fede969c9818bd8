/*
 * Header row of a merge list. The constructor tags it with TYPE_GROUP, starts it collapsed and
 * sets imageId to -1 until setImageId is called. The title and expanded state change through
 * setters.
 */
package com.milavio.data.merge;

public class MergeGroup extends MergeListItem
{
    /**
     * Category codes declared here; nothing in this class reads them.
     */
    public static final int TYPE_DUP_CONTACTS = 0;
    public static final int TYPE_DUP_PHONES = 1;
    public static final int TYPE_DUP_EMAILS = 2;
    public static final int TYPE_SIMILAR_NAMES = 3;
    private String title;
    private int imageId;
    private boolean expanded;
    public MergeGroup(long id, String title)
    {
        super(id);
        _type = MergeListItem.TYPE_GROUP;
        this.title = title;
        this.expanded = false;
        this.imageId = -1;
    }
    public int getImageId()
    {
        return imageId;
    }
    public String getTitle()
    {
        return title;
    }
    public boolean isExpanded()
    {
        return expanded;
    }
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
    public void setImageId(int imageId)
    {
        this.imageId = imageId;
    }
    public void setTitle(String title)
    {
        this.title = title;
    }
}
