/*
 * Sorts filter results by descending count of contact ids.
 */
package com.milavio.comparator;

import com.milavio.data.filterresult.FilterResult;

import java.util.Comparator;

public class FiletrResultsCountComparator implements Comparator<FilterResult> {

	@Override
	public int compare(FilterResult f1, FilterResult f2) {
		// The sizes are read swapped, with f2's size going into the first variable, which reverses
		// the order: 5 ids sort before 3.
		int f1ContactsCount = f2.getContactsIds().size(), f2ContactsCount = f1.getContactsIds().size();
		return Integer.valueOf(f1ContactsCount).compareTo(Integer.valueOf(f2ContactsCount));
	}
}
