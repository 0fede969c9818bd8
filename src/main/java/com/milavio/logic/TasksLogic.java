/*
 * Reacts to contacts database changes by queuing background tasks and running them one at a time.
 * handleContactsDataBaseChange records the change time and resets the merge and back-thread logic.
 * It then collects tasks from registered listeners, adds a photos version task and a full-text
 * index task, and starts the queue if nothing is running. Each task runs on AsyncTask's serial
 * executor followed by a NextTaskAsync, whose completion takes the next task or clears isRunning,
 * so the tasks form a chain that ends when the queue is empty.
 */
package com.milavio.logic;

import android.os.AsyncTask;

import com.milavio.application.SimplerApplication;
import com.milavio.data.tasks.SimplerTask;
import com.milavio.data.tasks.SimplerTaskComparator;
import com.milavio.data.tasks.SimplerTaskPriority;
import com.milavio.data.tasks.SimplerTaskType;
import com.milavio.model.local.repositories.FtsContactsRepository;

import java.util.ArrayList;
import java.util.PriorityQueue;

public class TasksLogic {
// ------------------------------ FIELDS ------------------------------

    private static TasksLogic instance;

    /**
     * Time in milliseconds of the last handled change.
     */
    private volatile long contactsOnChangeTime;
    private final int maxQueueSize = 100;
    /**
     * Set to null when the last listener is removed, which is why handleContactsDataBaseChange
     * checks for null.
     */
    private volatile ArrayList listeners = null;
    /**
     * Ordered by SimplerTaskComparator; holds at most 100 tasks and at most one of each task type.
     */
    private volatile PriorityQueue taskQueue = new PriorityQueue(maxQueueSize, new SimplerTaskComparator());
    /**
     * True from the moment a task is taken until the chain finds the queue empty.
     */
    private volatile boolean isRunning = false;

// -------------------------- STATIC METHODS --------------------------

    public static TasksLogic getInstance() {
        if (instance == null) {
            instance = new TasksLogic();
        }

        return instance;
    }

// -------------------------- OTHER METHODS --------------------------

    public long getContactsOnChangeTime() {
        return contactsOnChangeTime;
    }

    public void handleContactsDataBaseChange() {
        contactsOnChangeTime = System.currentTimeMillis();

        MergeLogic.getInstance().resetLogic();
        BackThreadLogic.getInstance().resetLogic();

        if (listeners != null) {
            for (Object listener : listeners) {
                dispatchContactsDataBaseChanged((OnContactsDataBaseChangedListener) listener);
            }
        }

        enqueueTask(ContactsLogic.getInstance().getPhotosVersionTask());
        enqueueTask(new FtsIndexTask());

        executeNextTaskIfIdle();

        ContactsLogic.getInstance().broadcastPhoneMapChanged(SimplerApplication.getContext());
    }

    public void registerContactsChangeListener(OnContactsDataBaseChangedListener listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        // Registering also runs a full change pass at once, so the new listener's tasks are queued
        // right away.
        handleContactsDataBaseChange();
    }

    public void unregisterContactListener(OnContactsDataBaseChangedListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }

        if (listeners != null && listeners.isEmpty()) {
            listeners = null;
        }
    }

    public void unregisterListeners() {
        listeners = null;
    }

    private void dispatchContactsDataBaseChanged(OnContactsDataBaseChangedListener listener) {
        ArrayList tasks = listener.onContactsDataBaseChanged();
        for (Object task : tasks) {
            enqueueTask((SimplerTask) task);
        }
    }

    private void enqueueTask(SimplerTask task) {
        // Null tasks are dropped, and so is any task once 100 are queued.
        if (task != null && taskQueue.size() < maxQueueSize) {

            // skip the task if one of the same type is already queued
            for(Object queuedTask : taskQueue){
                SimplerTask simplerTask = (SimplerTask) queuedTask;
                // Only queued tasks are compared, so a task of the same type that is already
                // running does not block a new one.
                if(simplerTask != null && simplerTask.getType() == task.getType()){
                    return;
                }
            }

            taskQueue.add(task);
        }
    }

    /**
     * Synchronized, so calls on this instance take and start tasks one caller at a time.
     */
    private synchronized void executeNextTask() {
        if (!taskQueue.isEmpty()) {
            isRunning = true;

            try {
                ((SimplerTask) taskQueue.remove()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                // On the serial executor this helper's background step waits until the task's
                // background work ends, and its onPostExecute then continues the chain.
                new NextTaskAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } catch (Exception e) {
                // If starting fails, for example because an AsyncTask instance can run only once,
                // the task is dropped and the next one is tried, so one failure does not stall the
                // queue.
                e.printStackTrace();
                isRunning = false;
                executeNextTask();
            }
        }
    }

    private void executeNextTaskIfIdle() {
        if (!isRunning) {
            executeNextTask();
        }
    }

// -------------------------- INNER TYPES --------------------------

    public interface OnContactsDataBaseChangedListener {
// -------------------------- OTHER METHODS --------------------------

        ArrayList<SimplerTask> onContactsDataBaseChanged();
    }

    private class FtsIndexTask extends SimplerTask {

        public FtsIndexTask() {
            // The INDEX type means a pending index run absorbs any later ones; LAST is the
            // priority handed to the comparator.
            super(SimplerTaskType.INDEX, SimplerTaskPriority.LAST);
        }

// -------------------------- OTHER METHODS --------------------------

        @Override
        protected Object doInBackground(Object[] params) {
            FtsContactsRepository ftsContactsRepository = new FtsContactsRepository(SimplerApplication.getContext());
            ftsContactsRepository.index(null);
            return null;
        }
    }

    private class NextTaskAsync extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Runs on the main thread after the chained task's background work; apart from a
            // failed start, this is the only place isRunning goes back to false.
            if (!taskQueue.isEmpty()) {
                executeNextTask();
            } else {
                isRunning = false;
            }

        }
    }
}
