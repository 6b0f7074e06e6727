/*
 * Runnable that requestBanner posts to the UI thread when it is called off that thread. It carries
 * the request's arguments, runs initSdk on the main thread, and schedules a BannerLoadTask holding
 * itself 1500 ms later.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.os.Handler;

class BannerSetupTask implements Runnable {

    final AppLovinAdManager adManager;
    final Activity activity;
    final GarrevoBannerAd bannerAd;
    final AdEventListener listener;
    final String placementId;

    BannerSetupTask(AppLovinAdManager adManager, Activity activity, GarrevoBannerAd bannerAd, AdEventListener listener, String placementId) {
        this.adManager = adManager;
        this.activity = activity;
        this.bannerAd = bannerAd;
        this.listener = listener;
        this.placementId = placementId;
    }

    @Override
    public void run() {
        // If initSdk fails, the listener receives the exception message and nothing is scheduled.
        try {
            adManager.initSdk(activity);
            new Handler().postDelayed(new BannerLoadTask(this), 1500);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onAdFailed("al", e.getLocalizedMessage());
            }
        }
    }
}
