package com.milavio.data.merge;

import com.milavio.data.MergeEntity;

/**
 * One child row in the expandable merge list, tied to its group type.
 */
public class ExpandableMergeItem {

	private MergeEntity entity;
	private int groupType;
	/**
	 * Row position as given by the caller; it is not checked or recomputed here.
	 */
	private int position;

	public ExpandableMergeItem(MergeEntity entity, int groupType, int position) {
		this.entity = entity;
		this.groupType = groupType;
		this.position = position;
	}

	/**
	 * Getter for MergeEntity entity
	 */
	public MergeEntity getEntity() {
		return entity;
	}

	/**
	 * Getter for int groupType
	 */
	public int getGroupType() {
		return groupType;
	}

	/**
	 * Getter for int position
	 */
	public int getPosition() {
		return position;
	}
}
