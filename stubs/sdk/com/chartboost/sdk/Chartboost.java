// Stand-in of the Chartboost SDK for builds and tests; not the vendor's code.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/** Full-screen ads by ad type; every answer is posted to the main looper. */
public final class Chartboost {

    public static final String INTERSTITIAL = "interstitial";
    public static final String REWARDED = "rewarded";

    private static boolean started;
    private static final Set<String> ready = new HashSet<>();

    /** Succeeds for a non-empty app id and app signature. */
    public static void start(Context context, String appId, String appSignature) {
        started = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSignature);
    }

    public static void load(String adType, ChartboostListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!started) {
                listener.onFailed(adType, "not started");
            } else {
                ready.add(adType);
                listener.onLoaded(adType);
            }
        });
    }

    public static boolean isReady(String adType) {
        return ready.contains(adType);
    }

    /** Reports onStart, onReward, onClose; an ad type that is not ready fails. */
    public static void show(Activity activity, String adType, ChartboostListener listener) {
        // Rewards every ad type, interstitials too, though Chartboost rewards only rewarded ads.
        boolean wasReady = ready.remove(adType);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!wasReady) {
                listener.onFailed(adType, "not ready");
                return;
            }
            listener.onStart(adType);
            listener.onReward(adType);
            listener.onClose(adType);
        });
    }
}
