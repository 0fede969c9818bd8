/*
 * Base for AsyncTask subclasses that records a task type, a priority and a creation stamp, which
 * SimplerTaskComparator reads to order tasks.
 */
package com.milavio.data.tasks;

import android.os.AsyncTask;

public abstract class SimplerTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private SimplerTaskType type;
    private SimplerTaskPriority priority;
    private Long date;

    public SimplerTask(SimplerTaskType type, SimplerTaskPriority priority){
        this.type = type;
        this.priority = priority;
        // System.nanoTime is monotonic and only fit for ordering; it is not a wall-clock date.
        date = System.nanoTime();

    }

    public Long getDate() {
        return date;
    }

    public SimplerTaskPriority getPriority() {
        return priority;
    }

    public SimplerTaskType getType() {
        return type;
    }
}
