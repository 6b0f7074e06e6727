// Stand-in of the Vungle SDK for builds and tests; not the vendor's code.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

/** Keeps the placements that are loaded and not yet played. */
public final class Vungle {

    static Context context;
    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();
    private static Consent consent;
    private static String consentMessageVersion;

    private Vungle() {
    }

    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    /** Succeeds for a non-empty app id, else reports onError. */
    public static void init(String appId, Context context, InitCallback callback) {
        boolean ok = !TextUtils.isEmpty(appId);
        post(() -> {
            if (ok) {
                Vungle.context = context;
                initialized = true;
                callback.onSuccess();
            } else {
                callback.onError(new VungleException("Empty app id"));
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consent = status;
        consentMessageVersion = messageVersion;
    }

    /** Answers onAdLoad for a non-empty placement id once initialized, else onError. */
    public static void loadAd(String placementId, LoadAdCallback callback) {
        post(() -> {
            if (!initialized) {
                callback.onError(placementId, new VungleException("Vungle is not initialized"));
            } else if (TextUtils.isEmpty(placementId)) {
                callback.onError(placementId, new VungleException("Empty placement id"));
            } else {
                // Marks the placement loaded without any request, unlike Vungle, which downloads
                // an ad.
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /** Plays a loaded placement: onAdStart, onAdRewarded, onAdEnd; else onError. */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        boolean ok = loaded.remove(placementId);
        post(() -> {
            if (!ok) {
                callback.onError(placementId, new VungleException("No ad loaded for " + placementId));
                return;
            }
            // Fires these at once with no ad shown, unlike Vungle, which plays the ad first.
            callback.onAdStart(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId);
        });
    }

    /** Takes a loaded placement out of the cache, for a banner. */
    static boolean take(String placementId) {
        return loaded.remove(placementId);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
