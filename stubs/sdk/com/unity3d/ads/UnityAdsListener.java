// Stand-in of the Unity Ads SDK for builds and tests; not the vendor's code.
package com.unity3d.ads;

/** Answers to UnityAds.load and UnityAds.show. */
public interface UnityAdsListener {

    void onLoaded(String placementId);

    void onFailed(String placementId, String message);

    void onStart(String placementId);

    void onClick(String placementId);

    void onReward(String placementId);

    void onClose(String placementId);
}
