package com.milavio.data.merge;

/**
 * A group in the expandable merge list; type is one of the constants below.
 */
public class ExpandableMergeGroup {

	/**
	 * Values 0 to 5 mix headline rows with the duplicate categories, so type alone tells a
	 * headline from a list group.
	 */
	public static final int FIRST_HEADLINE	= 0;
	public static final int DUP_CONTACTS	= 1;
	public static final int SECOND_HEADLINE	= 2;
	public static final int DUP_PHONES		= 3;
	public static final int DUP_EMAILS		= 4;
	public static final int SIMILAR_NAMES	= 5;

	private String name;
	private boolean expanded;
	private boolean clickable;
	private int type;
	private int totalCount;
	private int imageId;

	public ExpandableMergeGroup(int type) {
		this.type = type;
		this.totalCount = 0;
		// -1 means no image is set; valid resource ids are never -1.
		this.imageId = -1;
	}

	/**
	 * Getter \ Setter for String name
	 */
	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	/**
	 * Getter \ Setter for boolean expanded
	 */
	public boolean isExpanded() { return expanded; }

	public void setExpanded(boolean expanded) { this.expanded = expanded; }

	/**
	 * Getter for boolean clickable
	 */
	public boolean isClickable() { return clickable; }

	/**
	 * Getter \ Setter for int totalCount
	 */
	public int getTotalCount() { return totalCount; }

	public void setTotalCount(int totalCount) { this.totalCount = totalCount; }

	/**
	 * Getter for int imageId
	 */
	public int getImageId() { return imageId; }

	/**
	 * Clickable starts false until set, as does expanded.
	 */
	public void setClickable(boolean clickable) { this.clickable = clickable; }

	public void setImageId(int imageId) { this.imageId = imageId; }

	/**
	 * Getter for int type
	 */
	public int getType() { return type; }
}
