/*
 * Entry row of a merge list that wraps a MergeEntity along with the id of its group. The
 * constructor tags it TYPE_ITEM and starts it not ignored, and afterward only the ignored flag can
 * change.
 */
package com.milavio.data.merge;

import com.milavio.data.MergeEntity;

public class MergeItem extends MergeListItem
{
    private MergeEntity entity;
    private long groupId;
    private boolean ignored;
    public MergeItem(long id, long groupId, MergeEntity entity)
    {
        super(id);
        this.entity = entity;
        this._type = MergeListItem.TYPE_ITEM;
        this.groupId = groupId;
        this.ignored = false;
    }
    public MergeEntity getEntity()
    {
        return entity;
    }
    public long getGroupId()
    {
        return groupId;
    }
    public boolean isIgnored()
    {
        return ignored;
    }
    public void setIgnored(boolean flag)
    {
        this.ignored = flag;
    }
}
