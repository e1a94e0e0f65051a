package com.batch.android.module;

import android.content.Context;

import com.batch.android.ad.AdDataSource;
import com.batch.android.ads.Ad;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Matches the conditions the webservice sets on a module or an ad against the data source's
 * parameters. Each condition names a parameter and the value, or array of values, it accepts; all
 * of them must hold. No conditions always match.
 */
public final class ConditionMatcher {

    private static final ConditionMatcher instance = new ConditionMatcher();

    private ConditionMatcher() {}

    public static ConditionMatcher getInstance() {
        return instance;
    }

    public boolean matchesModule(Context context, AdDataSource dataSource, ModuleType type, Module module) {
        return matches(module.getConditions(), dataSource.getParameters(type));
    }

    /**
     * Ads are matched against the ADS parameters, whatever the placement.
     */
    public boolean matchesAd(Context context, AdDataSource dataSource, Ad ad, String placement) {
        return matches(ad.getConditions(), dataSource.getParameters(ModuleType.ADS));
    }

    private boolean matches(JSONObject conditions, Map<String, String> parameters) {
        if (conditions == null) {
            return true;
        }

        Iterator<String> keys = conditions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray accepted = conditions.optJSONArray(key);
            // A single value is wrapped as a one-item array, so {"language": "fr"} and
            // {"language": ["fr"]} match alike.
            if (accepted == null) {
                accepted = new JSONArray().put(conditions.opt(key));
            }

            boolean found = false;
            for (int i = 0; i < accepted.length(); i++) {
                // Values are compared as strings, so the number 19 matches "19". A parameter
                // absent from the map never matches.
                if (accepted.optString(i).equals(parameters.get(key))) {
                    found = true;
                }
            }
            // One unmet condition fails the whole set. An empty object has no keys and so matches.
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
