// Stand-in of the Google Mobile Ads SDK for builds and tests; not the vendor's code.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Map;
import java.util.WeakHashMap;

public final class MobileAds {

    private static String applicationId;
    private static final Map<Context, RewardedVideoAd> rewardedAds = new WeakHashMap<>();

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        MobileAds.applicationId = applicationId;
    }

    /** One instance per context. */
    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        RewardedVideoAd ad = rewardedAds.get(context);
        if (ad == null) {
            ad = new RewardedVideoAd();
            rewardedAds.put(context, ad);
        }
        return ad;
    }
}
