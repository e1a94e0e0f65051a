package com.batch.android.module;

/**
 * The SDK's modules that the webservice can set conditions on.
 */
public enum ModuleType {
    /**
     * Each name must equal the "type" string the webservice sends, since types are read with
     * valueOf.
     */
    ADS
}
