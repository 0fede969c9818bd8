/*
 * Orders filter results by how many contact ids each holds, largest first, with ties broken by
 * name ignoring case.
 */
package com.milavio.comparator;

import com.milavio.data.filterresult.FilterResult;

import java.util.Comparator;

public class FilerResultsCountComparator  implements Comparator<FilterResult> {

    @Override
    public int compare(FilterResult filterResult1, FilterResult filterResult2) {
        // The sizes are read crosswise, the second result's into val1, so compareTo gives
        // descending order: 5 ids against 3 yields a negative result.
        Integer val1 = filterResult2.getContactsIds().size();
        Integer val2 = filterResult1.getContactsIds().size();

        int result = val1.compareTo(val2);

        if(result == 0)
            return filterResult1.getName().compareToIgnoreCase(filterResult2.getName());
        else
            return result;
    }
}
