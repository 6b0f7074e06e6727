// Stand-in of the AppLovin SDK for builds and tests; not the vendor's code.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/** Made by AppLovinInterstitialAd.create. */
public final class AppLovinInterstitialAdDialog {

    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /**
     * This listener is never called here; AppLovin calls it on a tap.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    /** Shows the ad and hides it again: adDisplayed, then adHidden. */
    public void showAndRender(AppLovinAd ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (displayListener != null) {
                displayListener.adDisplayed(ad);
                displayListener.adHidden(ad);
            }
        });
    }
}
