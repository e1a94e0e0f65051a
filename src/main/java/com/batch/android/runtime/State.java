package com.batch.android.runtime;

/**
 * State of the SDK runtime: READY between Batch.onStart and Batch.onStop, OFF otherwise.
 */
public enum State {
    /**
     * The initial state, and the state again after onStop.
     */
    OFF,
    READY
}
