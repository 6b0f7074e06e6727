/*
 * Load, failure, open and close events of an MREC ad, delivered to the app.
 */
package me.garrevo.cheshmakplussdk.advertise;

public interface MrecCallback {

    void onAdLoaded();

    void onAdFailedToLoad();

    void onAdOpened();

    void onAdClosed();
}
