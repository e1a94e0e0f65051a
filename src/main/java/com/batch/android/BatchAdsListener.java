package com.batch.android;

/**
 * Result of Batch.Ads.loadForPlacement, on the main thread.
 */
public interface BatchAdsListener {
    /**
     * The placement is the one given to loadForPlacement.
     */
    void onAdAvailableForPlacement(String placement);

    void onFailToLoadAdForPlacement(String placement, BatchAdsError error);
}
