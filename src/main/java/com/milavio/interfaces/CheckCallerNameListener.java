package com.milavio.interfaces;

/** Told once a caller-id lookup has finished; results are read from the cache. */
public interface CheckCallerNameListener {
    void onCompleted();
}
