package com.batch.android;

/**
 * Why an ad could not be loaded for a placement.
 */
public enum BatchAdsError {
    UNKNOWN_PLACEMENT,
    NO_AD_AVAILABLE,
    NETWORK_ERROR,
    UNEXPECTED_ERROR
}
