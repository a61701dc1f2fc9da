package com.startapp.android.publish.splash;

/**
 * Stand-in for the StartApp ad SDK's splash settings; they are kept, and nothing shows them.
 */
public class SplashConfig {

    public enum Theme {
        ASHEN_SKY
    }

    private Theme theme;
    private int logo;

    public SplashConfig setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }

    public SplashConfig setLogo(int logo) {
        this.logo = logo;
        return this;
    }
}
