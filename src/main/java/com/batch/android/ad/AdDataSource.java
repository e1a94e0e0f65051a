package com.batch.android.ad;

import com.batch.android.module.ModuleType;

import java.util.Map;

/**
 * Parameters describing this install (install id, language, OS and app version), sent to the
 * webservice and matched against conditions.
 */
public interface AdDataSource {
    /**
     * Keyed by parameter name; the module type asking is passed along.
     */
    Map<String, String> getParameters(ModuleType type);
}
