package com.zenrirex.json;

import org.json.JSONObject;

/**
 * Typed reads from a JSONObject that never throw: a missing or null key gives null for objects
 * and the default (0 when none is passed) for numbers.
 */
public class JsonWrapper {

    private final JSONObject json;

    public JsonWrapper(JSONObject json) {
        this.json = json;
    }

    public String getString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public JSONObject getJSONObject(String key) {
        return json.optJSONObject(key);
    }

    public int getInt(String key) {
        return json.optInt(key, 0);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return (float) json.optDouble(key, defaultValue);
    }

    public double getDouble(String key) {
        return getDouble(key, 0d);
    }

    public double getDouble(String key, double defaultValue) {
        return json.optDouble(key, defaultValue);
    }
}
