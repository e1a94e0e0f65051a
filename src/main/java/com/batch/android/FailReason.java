package com.batch.android;

/**
 * Why a webservice call failed: the network (no connection, an HTTP error) or anything else.
 */
public enum FailReason {
    /**
     * Given for any IOException; see WebserviceLauncher.failReason.
     */
    NETWORK_ERROR,
    UNEXPECTED_ERROR
}
