package com.milavio.model;

/**
 * The outcome of one network call for LiveData observers: data on success, throwable on failure.
 */
public class DataWrapper<T> {
    private T data;
    private Throwable throwable;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
