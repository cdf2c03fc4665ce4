package com.google.a;

/**
 * Stands in for Gson under its obfuscated name (com.google.a.e); hands on to the real
 * com.google.gson.Gson.
 */
public class e {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T a(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
