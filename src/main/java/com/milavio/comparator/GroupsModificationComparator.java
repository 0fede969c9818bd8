/*
 * Orders groups by modification date, most recent first, by comparing the second group's time
 * against the first's.
 */
package com.milavio.comparator;

import com.milavio.data.groups.GroupMetaData;

import java.util.Comparator;

public class GroupsModificationComparator implements Comparator<GroupMetaData> {

	public int compare(GroupMetaData g1, GroupMetaData g2) {
		
		Long time1 = g1.getModificationDate().getTime();
		Long time2 = g2.getModificationDate().getTime();
		
		return time2.compareTo(time1);
	}
}
