/*
 * Signals that an ad was closed; ChshProvider uses it to dismiss its interstitial.
 */
package me.garrevo.cheshmakplussdk.advertise;

public interface AdCloseCallback {

    void onAdClosed();
}
