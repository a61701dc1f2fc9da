/*
 * asPutDataRequest shares this map, so later puts alter the request; Play services serializes the
 * map at that call.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. Builds the map of an item to put at a path.
 */
public class PutDataMapRequest {

    private final Uri uri;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(Uri uri) {
        this.uri = uri;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(new Uri.Builder().scheme("wear").authority("local").path(path).build());
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /**
     * Called by the app before asPutDataRequest; the stand-in has nothing to prepare.
     */
    public PutDataMapRequest b() {
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(uri, dataMap);
    }
}
