/*
 * Wraps the JSON push extra and parses it once, in the constructor, so malformed data throws
 * there. The getters then read fields on demand. Absent or JSON-null strings come back as null,
 * and silent defaults to false.
 */
package com.batch.android.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Batch part of a push ("com.batch" extra): {"id", "installId", "scheme", "silent"}.
 */
public final class PushPayload {

    private final JSONObject json;

    public PushPayload(String data) throws JSONException {
        json = new JSONObject(data);
    }

    public String getPushId() {
        return optString("id");
    }

    public String getInstallId() {
        return optString("installId");
    }

    public boolean hasScheme() {
        return json.has("scheme");
    }

    public boolean isSchemeEmpty() {
        String scheme = optString("scheme");
        // Both a missing scheme and one of only whitespace, such as "  ", count as empty.
        return scheme == null || scheme.trim().length() == 0;
    }

    /**
     * Unlike the other readers, this throws when the key is absent, so callers check hasScheme
     * first.
     */
    public String getScheme() throws JSONException {
        return json.getString("scheme");
    }

    public boolean isSilent() {
        return json.optBoolean("silent", false);
    }

    public String getData() {
        return json.toString();
    }

    private String optString(String key) {
        // isNull is also true for a missing key, so both cases give null instead of optString's
        // empty-string fallback.
        return json.isNull(key) ? null : json.optString(key);
    }
}
