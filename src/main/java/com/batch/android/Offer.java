/*
 * Copies the offer's additionalParameters object into a string map; an offer without that object
 * gets an empty map.
 */
package com.batch.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An automatic offer returned by the start webservice.
 */
public final class Offer {

    private final Map<String, String> additionalParameters = new HashMap<String, String>();

    Offer(JSONObject json) throws JSONException {
        JSONObject parameters = json.optJSONObject("additionalParameters");
        if (parameters != null) {
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                additionalParameters.put(key, parameters.getString(key));
            }
        }
    }

    public Map<String, String> getOfferAdditionalParameters() {
        // Returns the map itself, so changes made by a caller show up in later calls.
        return additionalParameters;
    }
}
