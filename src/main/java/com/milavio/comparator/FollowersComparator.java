/*
 * Sorts followers with admins ahead of non-admins, then by name ignoring case within each group.
 */
package com.milavio.comparator;

import com.milavio.data.groups.FollowerMetaData;

import java.util.Comparator;

public class FollowersComparator implements Comparator<FollowerMetaData> {

	public int compare(FollowerMetaData f1, FollowerMetaData f2) {
		
		if(f1.isAdmin() && !f2.isAdmin())
			return -1;
		else if(f2.isAdmin() && !f1.isAdmin())
			return 1;
		else
			return f1.getName().compareToIgnoreCase(f2.getName()); 
	}
}
