/*
 * Keeps ints only; the Play services DataMap holds many value types.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. Values by key; a missing int reads as 0.
 */
public class DataMap {

    private final Map<String, Integer> ints = new HashMap<String, Integer>();

    public void putInt(String key, int value) {
        ints.put(key, value);
    }

    public int getInt(String key) {
        Integer value = ints.get(key);
        return value == null ? 0 : value;
    }
}
