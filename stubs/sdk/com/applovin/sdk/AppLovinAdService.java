// Stand-in of the AppLovin SDK for builds and tests; not the vendor's code.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class AppLovinAdService {

    private final AppLovinSdk sdk;

    AppLovinAdService(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    /** Answers adReceived for a non-empty zone id on an enabled sdk, else failedToReceiveAd(-1). */
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        boolean ok = sdk.isEnabled() && !TextUtils.isEmpty(zoneId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                listener.adReceived(new AppLovinAd() {
                });
            } else {
                listener.failedToReceiveAd(-1);
            }
        });
    }
}
