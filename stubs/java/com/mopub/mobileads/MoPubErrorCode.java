package com.mopub.mobileads;

/**
 * Stand-in for the MoPub ad SDK's error codes; the stand-in interstitial never fails.
 */
public enum MoPubErrorCode {
}
