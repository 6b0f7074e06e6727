// Stand-in of the Unity Ads SDK for builds and tests; not the vendor's code.
package com.unity3d.ads.banners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.unity3d.ads.UnityAds;

/** A plain view of the standard banner size; a click on it reports onClick. */
public class BannerView extends View {

    public interface Listener {

        void onLoaded(BannerView view);

        void onFailed(BannerView view, String message);

        void onClick(BannerView view);
    }

    private final String placementId;
    private Listener listener;

    public BannerView(Context context, String placementId) {
        super(context);
        this.placementId = placementId;
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Loads after a successful UnityAds.initialize for a non-empty placement id. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            // Succeeds with no ad request, unlike Unity Ads, which fetches an ad first.
            if (UnityAds.isInitialized() && !TextUtils.isEmpty(placementId)) {
                listener.onLoaded(this);
            } else {
                listener.onFailed(this, UnityAds.isInitialized() ? "no placement" : "not initialized");
            }
        });
    }
}
