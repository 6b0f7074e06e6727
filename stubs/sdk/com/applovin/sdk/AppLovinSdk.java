// Stand-in of the AppLovin SDK for builds and tests; not the vendor's code.
package com.applovin.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/** One instance per sdk key. It is enabled once initializeSdk ran and its key is not empty. */
public final class AppLovinSdk {

    private static final Map<String, AppLovinSdk> instances = new HashMap<>();
    private static boolean initialized;

    private final String sdkKey;
    private final AppLovinSdkSettings settings;
    private final AppLovinAdService adService = new AppLovinAdService(this);

    private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings) {
        this.sdkKey = sdkKey;
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(sdkKey, settings);
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public static void initializeSdk(Context context) {
        initialized = true;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public boolean isEnabled() {
        return initialized && !TextUtils.isEmpty(sdkKey);
    }
}
