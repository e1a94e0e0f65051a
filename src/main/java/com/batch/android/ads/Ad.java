/*
 * Holds an ad's fields as plain strings and re-parses its JSON parts on demand, so the object
 * stays serializable and can travel inside an Intent. The ready flag is the only mutable state; it
 * is volatile so that a value set on one thread is seen on another.
 */
package com.batch.android.ads;

import com.batch.android.ad.AdResource;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An ad from the placement webservice: {"id", "type", "clickUri", "resource", "conditions",
 * "content"}. Serializable, so its JSON parts are kept as text.
 */
public final class Ad implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String type;
    private final String clickUri;
    private final String content;
    private final String conditions;
    private final AdResource resource;
    private volatile boolean ready;

    public Ad(JSONObject json, AdResource resource) throws JSONException {
        // id and type are required: getString throws JSONException when either is missing.
        id = json.getString("id");
        type = json.getString("type");
        // The null default makes a missing clickUri null.
        clickUri = json.optString("clickUri", null);
        // A missing content becomes an empty object, so getContent never returns null.
        content = json.has("content") ? json.getJSONObject("content").toString() : "{}";
        conditions = json.has("conditions") ? json.getJSONObject("conditions").toString() : null;
        this.resource = resource;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getClickUri() {
        return clickUri;
    }

    public JSONObject getContent() {
        // Parses afresh on each call, so a caller's edits never change the ad.
        return parse(content);
    }

    /** May be null: no condition. */
    public JSONObject getConditions() {
        return conditions == null ? null : parse(conditions);
    }

    public AdResource getResource() {
        return resource;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // The text came from JSONObject.toString, so a failure here is wrapped as unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
