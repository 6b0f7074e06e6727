// Stand-in of the Unity Ads SDK for builds and tests; not the vendor's code.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/** Full-screen ads by placement id; every answer is posted to the main looper. */
public final class UnityAds {

    private static boolean initialized;
    private static final Set<String> ready = new HashSet<>();

    /** Succeeds for a non-empty game id. */
    public static void initialize(Context context, String gameId) {
        initialized = !TextUtils.isEmpty(gameId);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(String placementId, UnityAdsListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!initialized) {
                listener.onFailed(placementId, "not initialized");
            } else if (TextUtils.isEmpty(placementId)) {
                listener.onFailed(placementId, "no placement");
            } else {
                ready.add(placementId);
                listener.onLoaded(placementId);
            }
        });
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    /** Reports onStart, onReward, onClose; a placement that is not ready fails. */
    public static void show(Activity activity, String placementId, UnityAdsListener listener) {
        boolean wasReady = ready.remove(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!wasReady) {
                listener.onFailed(placementId, "not ready");
                return;
            }
            listener.onStart(placementId);
            listener.onReward(placementId);
            listener.onClose(placementId);
        });
    }
}
