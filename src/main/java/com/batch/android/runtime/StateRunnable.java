package com.batch.android.runtime;

/**
 * Work that needs the runtime state it runs in.
 */
public interface StateRunnable {
    /**
     * Called with the runtime lock held, so the state passed stays current for the whole call.
     */
    void run(State state);
}
