// Stand-in of the AppLovin SDK for builds and tests; not the vendor's code.
package com.applovin.sdk;

public final class AppLovinAdSize {

    public static final AppLovinAdSize BANNER = new AppLovinAdSize();
    public static final AppLovinAdSize LEADER = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
