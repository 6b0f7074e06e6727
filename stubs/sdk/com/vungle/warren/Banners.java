// Stand-in of the Vungle SDK for builds and tests; not the vendor's code.
package com.vungle.warren;

public final class Banners {

    private Banners() {
    }

    /** Loads like Vungle.loadAd. */
    public static void loadBanner(String placementId, AdConfig.AdSize size, LoadAdCallback callback) {
        // The size is ignored here, unlike Vungle.
        Vungle.loadAd(placementId, callback);
    }

    /** A banner view for a loaded placement (which it uses up), else null. */
    public static VungleBanner getBanner(String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        return Vungle.take(placementId) ? new VungleBanner(Vungle.context) : null;
    }
}
