// Stand-in of the Google Mobile Ads SDK for builds and tests; not the vendor's code.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/** Texts name the unit id; no price, rating, icon, images or video. */
public class UnifiedNativeAd {

    private final String adUnitId;
    private final VideoController videoController = new VideoController();

    public UnifiedNativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getHeadline() {
        return "Headline " + adUnitId;
    }

    public String getBody() {
        return "Body " + adUnitId;
    }

    public String getCallToAction() {
        return "Open " + adUnitId;
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return "Store " + adUnitId;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return "Advertiser " + adUnitId;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public List<NativeAd.Image> getImages() {
        return Collections.emptyList();
    }

    public interface OnUnifiedNativeAdLoadedListener {

        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
