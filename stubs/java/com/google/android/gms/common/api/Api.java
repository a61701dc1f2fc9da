package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. Names an API that a client is built for.
 */
public class Api {
}
