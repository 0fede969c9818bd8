/*
 * Orders tasks by priority, then by creation stamp, so equal-priority tasks keep the order they
 * were created in.
 */
package com.milavio.data.tasks;

import java.util.Comparator;

public class SimplerTaskComparator implements Comparator<SimplerTask>{

    @Override
    public int compare(SimplerTask task1, SimplerTask task2) {
        // A null first task returns -1 whatever the second is.
        if(task1 == null){
            return -1;
        }

        if(task2 == null){
            return 1;
        }

        // Enum compareTo follows declaration order, so HIGH sorts before MEDIUM, LOW and LAST.
        int result = task1.getPriority().compareTo(task2.getPriority());

        if(result != 0){
            return result;
        }

        // Stamps 100 and 250 give a negative result, placing the older task first.
        return task1.getDate().compareTo(task2.getDate());

    }
}
