package com.elnetec.tasks;

/**
 * A Runnable posted to a view that carries one flag decided before it was posted (for example
 * whether the list was at the bottom), for the code that runs later on the UI thread.
 */
public abstract class UiRunnable implements Runnable {

    protected final boolean flag;

    public UiRunnable(boolean flag) {
        this.flag = flag;
    }
}
