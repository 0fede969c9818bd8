package com.milavio.data.merge;

import com.milavio.data.MergeEntitiy;

/**
 * One child row in the expandable merge list, tied to its group type.
 */
public class ExpandableMergeItem {

	private MergeEntitiy entity;
	private int groupType;
	/**
	 * Row position as given by the caller; it is not checked or recomputed here.
	 */
	private int position;

	public ExpandableMergeItem(MergeEntitiy entity, int groupType, int position) {
		this.entity = entity;
		this.groupType = groupType;
		this.position = position;
	}

	/**
	 * Getter for MergeEntitiy entity
	 */
	public MergeEntitiy getEntity() {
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
