package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch.
 */
public class Wearable {

    public static final Api API = new Api();

    public static final DataApi DataApi = new DataApi();
}
