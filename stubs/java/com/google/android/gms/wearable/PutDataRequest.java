/*
 * Holds the live map, not serialized bytes as in Play services.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. An item ready to be put.
 */
public class PutDataRequest {

    final Uri uri;
    final DataMap dataMap;

    PutDataRequest(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }
}
