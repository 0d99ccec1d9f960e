package com.ixvilix.trademaster.util;

import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** JSON on Gson: writing a request body and reading fields of a parsed answer. */
public final class Json {

    private static final Gson GSON = new Gson();

    private Json() {
    }

    public static String write(Map<String, Object> map) {
        return GSON.toJson(map);
    }

    /** A top-level field as text, or the fallback when the answer has no such plain field. */
    public static String string(Object json, String key, String fallback) {
        JsonElement e = field(json, key);
        return e == null ? fallback : e.getAsString();
    }

    /** A top-level field as a number; a number given as text counts. */
    public static double number(Object json, String key, double fallback) {
        JsonElement e = field(json, key);
        try {
            return e == null ? fallback : Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static JsonElement field(Object json, String key) {
        if (!(json instanceof JsonObject) || key == null) return null;
        JsonElement e = ((JsonObject) json).get(key);
        return e != null && e.isJsonPrimitive() ? e : null;
    }
}
