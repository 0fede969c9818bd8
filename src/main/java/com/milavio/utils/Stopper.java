/*
 * Logs, as a warning, the seconds elapsed since construction or since the last start().
 */
package com.milavio.utils;

import com.orhanobut.logger.Logger;

public class Stopper {
    private long startTime = -1;
    private String label;

    public Stopper(String label) {
        this.label = label;
        start();
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        long endTime = System.currentTimeMillis();
        // Converts milliseconds to seconds: 1500 ms logs "[label] 1.5 seconds". stop does not
        // reset startTime.
        double time = (endTime - startTime) / (double) 1000;
        Logger.w(String.format("[%s] %s seconds", label, time));
    }
}
