/*
 * Theme has only ASHEN_SKY, unlike StartApp's fuller enum.
 */
package com.startapp.android.publish.splash;

/**
 * Stand-in for the StartApp ad SDK's splash settings; no splash is shown, so none is kept.
 */
public class SplashConfig {

    public enum Theme {
        ASHEN_SKY
    }

    public SplashConfig setTheme(Theme theme) {
        return this;
    }

    public SplashConfig setLogo(int logo) {
        return this;
    }
}
