/*
 * Handles the outcome of one AppLovin banner request for a GarrevoBannerAd and reports it to the
 * AdEventListener as network "al".
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;

/**
 * Puts a loaded AppLovin banner into the GarrevoBannerAd and reports the result.
 */
class BannerAdLoadListener implements AppLovinAdLoadListener {

    private final AppLovinAdManager adManager;
    private final AdEventListener listener;
    private final Activity activity;
    private final GarrevoBannerAd bannerAd;

    BannerAdLoadListener(AppLovinAdManager adManager, AdEventListener listener, Activity activity, GarrevoBannerAd bannerAd) {
        this.adManager = adManager;
        this.listener = listener;
        this.activity = activity;
        this.bannerAd = bannerAd;
    }

    @Override
    public void adReceived(final AppLovinAd appLovinAd) {
        // View work is posted to the activity's UI thread, and onAdLoaded is reported only after
        // the banner is attached and rendering has started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Attached before renderAd, which draws into the manager's bannerView.
                adManager.attachBanner(bannerAd);
                adManager.bannerView.renderAd(appLovinAd);
                if (listener != null) {
                    listener.onAdLoaded("al", null);
                }
            }
        });
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // Reported on the calling thread with the numeric code in the text, e.g. "Failed code is
        // :204".
        if (listener != null) {
            listener.onAdFailed("al", "Failed code is :" + errorCode);
        }
    }
}
