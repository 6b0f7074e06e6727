// Stand-in of the IronSource SDK for builds and tests; not the vendor's code.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/** Full-screen ads by ad unit; every answer is posted to the main looper. */
public final class IronSource {

    public static final String INTERSTITIAL = "interstitial";
    public static final String REWARDED = "rewarded";

    private static boolean initialized;
    private static final Set<String> ready = new HashSet<>();

    /** Succeeds for a non-empty app key. */
    public static void init(Context context, String appKey) {
        initialized = !TextUtils.isEmpty(appKey);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(String adUnit, IronSourceListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!initialized) {
                listener.onFailed(adUnit, "not initialized");
            } else {
                ready.add(adUnit);
                listener.onLoaded(adUnit);
            }
        });
    }

    public static boolean isReady(String adUnit) {
        return ready.contains(adUnit);
    }

    /** Reports onStart, onReward, onClose; an ad unit that is not ready fails. */
    public static void show(Activity activity, String adUnit, IronSourceListener listener) {
        // Rewards every ad unit, interstitials too, though IronSource interstitials give no
        // reward.
        boolean wasReady = ready.remove(adUnit);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!wasReady) {
                listener.onFailed(adUnit, "not ready");
                return;
            }
            listener.onStart(adUnit);
            listener.onReward(adUnit);
            listener.onClose(adUnit);
        });
    }
}
