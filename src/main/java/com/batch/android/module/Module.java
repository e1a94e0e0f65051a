package com.batch.android.module;

import org.json.JSONObject;

/**
 * A module as the placement webservice describes it, with the conditions it runs under.
 */
public final class Module {

    /**
     * Null when the webservice sent none, which ConditionMatcher counts as a match.
     */
    private final JSONObject conditions;

    public Module(JSONObject conditions) {
        this.conditions = conditions;
    }

    /** May be null: no condition. */
    public JSONObject getConditions() {
        return conditions;
    }
}
