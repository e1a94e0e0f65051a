package com.batch.android;

/**
 * Receives the automatic offers, on the main thread.
 */
public interface BatchUnlockListener {
    /**
     * Called once for each offer in each start answer.
     */
    void onRedeemAutomaticOffer(Offer offer);
}
