/*
 * Load, failure, open and close events of a GarrevoBannerAd, delivered to the app.
 */
package me.garrevo.cheshmakplussdk.advertise;

public interface BannerCallback {

    void onAdLoaded();

    void onAdFailedToLoad();

    void onAdOpened();

    void onAdClosed();
}
