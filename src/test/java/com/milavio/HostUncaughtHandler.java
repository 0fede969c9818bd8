package com.milavio;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The JVM that hosts Robolectric has no Android default handler for uncaught exceptions, and
 * Crashlytics' handler ends the process when it finds none. Registered with surefire: such an
 * exception in a background thread is printed and the run goes on.
 */
public class HostUncaughtHandler extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught in thread " + thread.getName() + ":");
            e.printStackTrace();
        });
    }
}
