package obrolio.common.utils;

/**
 * A cancel flag handed to a long job; set on one thread and read on another.
 */
public class CancelFlagHolder {

    private volatile boolean cancelled = false;

    public boolean get() {
        return cancelled;
    }

    public void setCancelled() {
        cancelled = true;
    }
}
