package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' Wearable Data API, which needs the device's Play services and a
 * watch. The stand-in client always connects, so no result is ever reported.
 */
public class ConnectionResult {
}
