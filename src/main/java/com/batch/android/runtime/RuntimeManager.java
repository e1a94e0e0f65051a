package com.batch.android.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the runtime state and the application context. run and runIf hold the state lock while
 * the work runs, so the state cannot change under it.
 */
public final class RuntimeManager {

    private static final RuntimeManager instance = new RuntimeManager();

    private State state = State.OFF;
    private Context context;

    private RuntimeManager() {}

    public static RuntimeManager getInstance() {
        return instance;
    }

    /**
     * State and context are set together under the lock, so a reader never sees one without the
     * other.
     */
    public synchronized void changeState(State newState, Context applicationContext) {
        state = newState;
        context = applicationContext;
    }

    /**
     * The runnable holds the lock while it runs. It must not wait on another thread that needs
     * this object.
     */
    public synchronized void run(StateRunnable runnable) {
        runnable.run(state);
    }

    public synchronized void runIf(State expected, Runnable runnable) {
        if (state == expected) {
            runnable.run();
        }
    }

    /** Runs the work later on the main thread. */
    public void post(Runnable runnable) {
        // Does not take the lock; the work runs after this returns, when the state may have
        // changed.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public synchronized Context getContext() {
        return context;
    }
}
