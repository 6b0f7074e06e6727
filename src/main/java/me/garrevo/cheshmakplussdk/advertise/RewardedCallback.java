/*
 * Load, failure, open, close and reward events of a rewarded ad, delivered to the app.
 */
package me.garrevo.cheshmakplussdk.advertise;

public interface RewardedCallback {

    void onRewardedVideoAdOpened();

    void onRewardedVideoAdClosed();

    void onRewarded();

    void onRewardedVideoAdFailedToLoad();

    void onRewardedVideoAdLoaded();
}
