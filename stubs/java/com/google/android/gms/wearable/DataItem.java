/*
 * Has no getData() bytes; its map is read through DataMapItem.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. A data item: its wear:// address and its map.
 */
public class DataItem {

    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
