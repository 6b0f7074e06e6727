/*
 * Load, failure, open and close events of an interstitial ad, delivered to the app.
 */
package me.garrevo.cheshmakplussdk.advertise;

public interface InterstitialCallback {

    void onAdLoaded();

    void onAdFailedToLoad();

    void onAdOpened();

    void onAdClosed();
}
