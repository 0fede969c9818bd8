/*
 * Gives every subclass a tag equal to its runtime simple class name.
 */
package com.milavio.runnables;

public abstract class BaseRunnable implements Runnable
{
    protected String _tag = this.getClass().getSimpleName();

    public String getTag() {
        return _tag;
    }
}
