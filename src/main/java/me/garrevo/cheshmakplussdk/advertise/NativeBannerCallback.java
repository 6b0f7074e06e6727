/*
 * Load, failure, open and close events of a native banner ad, delivered to the app.
 */
package me.garrevo.cheshmakplussdk.advertise;

public interface NativeBannerCallback {

    void onAdLoaded();

    void onAdFailedToLoad();

    void onAdOpened();

    void onAdClosed();
}
