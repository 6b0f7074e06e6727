package me.garrevo.cheshmakplussdk.advertise;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Listener through which each ad network reports one load to the ad object that started it.
 */
public interface AdEventListener {

    /**
     * network is a short code such as "al", "ch", "is" or "chsh".
     */
    void onAdShown(String network);

    void onAdFailed(String network, String message);

    /**
     * data may be null; every caller shown here passes null.
     */
    void onAdLoaded(String network, @Nullable JSONObject data);

    void onAdClicked(String network, @Nullable JSONObject data);
}
