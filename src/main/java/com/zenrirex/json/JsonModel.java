package com.zenrirex.json;

import android.os.Bundle;

import com.zenrirex.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model read from JSON by its public fields' names: String fields take the value as text (a
 * nested object or array as its JSON), JsonModel fields take the nested object. It keeps the
 * JSON it came from, so that it can go into a Bundle and come back.
 */
public abstract class JsonModel {

    private static final String BUNDLE_KEY_JSON = "json";

    private JSONObject source;

    public static <T extends JsonModel> T fromJson(Class<T> type, JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            T model = type.newInstance();
            ((JsonModel) model).source = json;
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
                        || !json.has(field.getName()) || json.isNull(field.getName())) {
                    continue;
                }
                Object value = json.get(field.getName());
                if (field.getType() == String.class) {
                    field.set(model, value.toString());
                } else if (JsonModel.class.isAssignableFrom(field.getType()) && value instanceof JSONObject) {
                    field.set(model, fromJson(field.getType().asSubclass(JsonModel.class), (JSONObject) value));
                }
            }
            ((JsonModel) model).onLoaded();
            return model;
        } catch (Exception e) {
            Logger.error("JsonModel", e);
            return null;
        }
    }

    public static <T extends JsonModel> T fromBundle(Class<T> type, Bundle bundle) {
        try {
            return fromJson(type, new JSONObject(bundle.getString(BUNDLE_KEY_JSON, "")));
        } catch (JSONException e) {
            Logger.error("JsonModel", e);
            return null;
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_JSON, source == null ? "{}" : source.toString());
        return bundle;
    }

    /**
     * Runs once the fields are filled.
     */
    protected void onLoaded() {
    }
}
