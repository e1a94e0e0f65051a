package com.batch.android;

/**
 * SDK configuration: the API key the webservice calls carry.
 */
public final class Config {

    /**
     * Sent as apiKey by the webservice calls. It is null there when setConfig was never called.
     */
    final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}
