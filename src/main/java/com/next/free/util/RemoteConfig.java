package com.next.free.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The app's config, as fetched at start and decoded by FirstClass. It is held in the static data,
 * so every instance and the static getters read the same values. A getter throws when its entry
 * is missing, except getString and getServerField, which give null.
 */
public class RemoteConfig {

    public static JsonObject data;

    public RemoteConfig() {
    }

    public RemoteConfig(String json) {
        data = JsonParser.parseString(json).getAsJsonObject();
    }

    public static String getString(String key) {
        JsonElement value = data.get(key);
        return value == null ? null : value.getAsString();
    }

    public static int getInt(String key) {
        return data.get(key).getAsInt();
    }

    public static int getNumber(String key) {
        return getInt(key);
    }

    public static long getLong(String key) {
        return data.get(key).getAsLong();
    }

    public static JsonElement getValue(String key) {
        return data.get(key);
    }

    // The texts the screens show, such as "text-5".
    public static String getText(String key) {
        return data.getAsJsonObject("texts").get(key).getAsString();
    }

    // The ad network of a placement, such as "admob" for "banner".
    public static String getAdType(String placement) {
        return data.getAsJsonObject("ad_type").get(placement).getAsString();
    }

    private static JsonElement getNested(String group, String name, String key) {
        JsonElement value = data.getAsJsonObject(group).getAsJsonObject(name).get(key);
        if (value == null) {
            throw new IllegalArgumentException("No config entry " + group + "." + name + "." + key);
        }
        return value;
    }

    public static boolean getNestedBoolean(String group, String name, String key) {
        return getNested(group, name, key).getAsBoolean();
    }

    public static String getNestedString(String group, String name, String key) {
        return getNested(group, name, key).getAsString();
    }

    public static int getNestedInt(String group, String name, String key) {
        return getNested(group, name, key).getAsInt();
    }

    // A field of the server at index, or null past the last server or for a missing field.
    public static String getServerField(int index, String field) {
        JsonArray servers = data.getAsJsonArray("servers");
        if (index >= servers.size()) {
            return null;
        }
        JsonElement value = servers.get(index).getAsJsonObject().get(field);
        return value == null ? null : value.getAsString();
    }
}
