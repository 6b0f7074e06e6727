// Stand-in of the AppLovin SDK for builds and tests; not the vendor's code.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {

    private static boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }
}
