// Stand-in of the Google Mobile Ads SDK for builds and tests; not the vendor's code.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

/** A plain view: a load answers onAdLoaded for a non-empty unit id, else onAdFailedToLoad(3). */
public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // A tap on the ad.
    @Override
    public boolean performClick() {
        if (adListener != null) {
            adListener.onAdClicked();
        }
        return super.performClick();
    }

    /**
     * Ignores the ad size, which the Google SDK requires before loading.
     */
    public void loadAd(AdRequest request) {
        boolean ok = !TextUtils.isEmpty(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener == null) {
                return;
            }
            if (ok) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(3);
            }
        });
    }
}
