package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.os.Handler;

class BannerSetupTask implements Runnable {

    final AppLovinAdManager adManager;
    final Activity activity;
    final GarrevoBannerAd ad;
    final AdEventListener listener;
    final String placementId;

    BannerSetupTask(AppLovinAdManager adManager, Activity activity, GarrevoBannerAd ad, AdEventListener listener, String placementId) {
        this.adManager = adManager;
        this.activity = activity;
        this.ad = ad;
        this.listener = listener;
        this.placementId = placementId;
    }

    @Override
    public void run() {
        try {
            adManager.initSdk(activity);
            new Handler().postDelayed(new BannerShowTask(this), 1500);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onAdFailed("al", e.getLocalizedMessage());
            }
        }
    }
}
