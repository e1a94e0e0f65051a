package com.batch.android.webservice.listener;

import com.batch.android.FailReason;

/**
 * Result of a placement webservice call, on the thread that ran it.
 */
public interface PlacementWebserviceListener {
    /**
     * Runs on the thread that made the call, so UI work here must be posted to the main thread.
     */
    void onSuccess(PlacementWebserviceResponse response);

    void onFailure(FailReason reason);
}
