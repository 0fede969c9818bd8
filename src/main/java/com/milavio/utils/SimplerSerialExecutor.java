/*
 * Runs submitted Runnables one at a time, in the order they arrive, on AsyncTask's thread pool.
 * Each task is wrapped so that when it ends, even by throwing, the next one is submitted.
 */
package com.milavio.utils;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SimplerSerialExecutor implements Executor {

    final ArrayDeque taskQueue = new ArrayDeque();
    Runnable activeTask;

    public synchronized void execute(final Runnable task) {

        taskQueue.offer(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // Only starts the chain when idle; otherwise the running wrapper's finally block picks
        // this task up.
        if (activeTask == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((activeTask = (Runnable) taskQueue.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(activeTask);
        }
    }
}
