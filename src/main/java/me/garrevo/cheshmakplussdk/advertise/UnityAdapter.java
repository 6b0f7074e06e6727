/*
 * Wraps the Unity Ads SDK behind the library's banner, interstitial and rewarded load and show
 * calls, and reports outcomes both to the format's own callback and to an AdEventListener under
 * the network code "un". Each load first asks refusal() whether it may start, and if not reports
 * the reason as a failure and returns. Otherwise it initializes the SDK once per process with the
 * config's game id and loads the placement that placementId() picks. The interstitial and rewarded
 * listeners are shared fields that read the callback and listener stored by the latest load, so a
 * load has to come before show and the readiness checks, which use the placement that load stored.
 * When a full-screen ad closes, its listener loads the next one itself.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsListener;
import com.unity3d.ads.banners.BannerView;

import me.garrevo.cheshmakplussdk.R;
import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;

/**
 * Unity Ads banner, interstitial and rewarded ads. The game id and the three placement ids come
 * from the config.
 */
public class UnityAdapter {

    /**
     * Static, so UnityAds.initialize is called at most once per process across all adapter
     * instances; it is set right after the call, without waiting to learn whether initialization
     * succeeded.
     */
    private static boolean sdkInitialized = false;
    /**
     * Becomes false only when setAttributes reads a size code other than "0"; refusal() then
     * blocks every banner load from this adapter.
     */
    private boolean sizeAvailable = true;
    /**
     * Overwritten by each interstitial or rewarded load, and both listeners below report to it, so
     * one adapter serving both formats reports through whichever listener was passed most
     * recently.
     */
    private AdEventListener eventListener;
    private InterstitialCallback interstitialCallback;
    private RewardedCallback rewardedCallback;
    /**
     * Null until load() gets past refusal(); isLoaded() and show() hand whatever it holds to the
     * SDK.
     */
    private String interstitialPlacement;
    private String rewardedPlacement;

    /**
     * The same listener object both loads and shows this placement, which lets onClose reload
     * through this.
     */
    private final UnityAdsListener interstitialListener = new UnityAdsListener() {
        @Override
        public void onLoaded(String placementId) {
            if (interstitialCallback != null) {
                interstitialCallback.onAdLoaded();
            }
            if (eventListener != null) {
                eventListener.onAdLoaded("un", null);
            }
        }

        @Override
        public void onFailed(String placementId, String message) {
            if (eventListener != null) {
                eventListener.onAdFailed("un", message);
            }
        }

        @Override
        public void onStart(String placementId) {
            AdPreferences preferences = AdPreferences.getInstance();
            // The show count and time are recorded when the ad starts, not when it loads; show()
            // compares the current time against this stamp to space interstitials.
            preferences.setInterstitialShowCount(preferences.getInterstitialShowCount() + 1);
            preferences.setLastInterstitialShowTime(TimeUtils.now());
            if (interstitialCallback != null) {
                interstitialCallback.onAdOpened();
            }
            if (eventListener != null) {
                eventListener.onAdShown("un");
            }
        }

        @Override
        public void onClick(String placementId) {
            if (eventListener != null) {
                eventListener.onAdClicked("un", null);
            }
        }

        @Override
        public void onReward(String placementId) {
        }

        @Override
        public void onClose(String placementId) {
            if (interstitialCallback != null) {
                interstitialCallback.onAdClosed();
            }
            // The next ad of the same placement is loaded once one has been shown.
            UnityAds.load(placementId, this);
        }
    };

    /**
     * Same shape as the interstitial listener, but it touches neither the show count nor the show
     * time, so show()'s interval check never counts rewarded shows.
     */
    private final UnityAdsListener rewardedListener = new UnityAdsListener() {
        @Override
        public void onLoaded(String placementId) {
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdLoaded();
            }
            if (eventListener != null) {
                eventListener.onAdLoaded("un", null);
            }
        }

        @Override
        public void onFailed(String placementId, String message) {
            if (eventListener != null) {
                eventListener.onAdFailed("un", message);
            }
        }

        @Override
        public void onStart(String placementId) {
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdOpened();
            }
            if (eventListener != null) {
                eventListener.onAdShown("un");
            }
        }

        @Override
        public void onClick(String placementId) {
            if (eventListener != null) {
                eventListener.onAdClicked("un", null);
            }
        }

        @Override
        public void onReward(String placementId) {
            // Only this event tells the rewarded callback that the reward was earned; opening or
            // closing the ad alone grants nothing.
            if (rewardedCallback != null) {
                rewardedCallback.onRewarded();
            }
        }

        @Override
        public void onClose(String placementId) {
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdClosed();
            }
            // The next ad of the same placement is loaded once one has been shown.
            UnityAds.load(placementId, this);
        }
    };

    /**
     * "0" (or no value) is the standard banner; any other code has no Unity size, so the banner
     * load fails.
     */
    public void setAttributes(AttributeSet attributeSet, Context context) {
        // Reads banner_size from the view's XML attributes; recycle() hands the TypedArray back
        // once the string is copied out.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.GarrevoBannerAd);
        String size = typedArray.getString(R.styleable.GarrevoBannerAd_banner_size);
        typedArray.recycle();
        // An absent or empty value leaves sizeAvailable as it was. Example: "0" sets true and "2"
        // sets false.
        if (size != null && !size.equals("")) {
            sizeAvailable = "0".equals(size);
        }
    }

    // "bn", "in" or "rw": the placement id of that format.
    private static String placementId(String format) {
        ConfigManager config = ConfigManager.getInstance();
        // Any format other than "bn" and "in", "rw" included, falls through to the rewarded
        // placement id.
        if ("bn".equals(format)) {
            return config.getBannerGroupId();
        }
        return "in".equals(format) ? config.getInterstitialGroupId() : config.getRewardGroupId();
    }

    // Why a load may not start, or null when it may.
    private String refusal(Context context, boolean sizeOk, String format) {
        // The checks run in this order and the first one that fails names the reason. Example:
        // with every earlier check passing and an empty interstitial placement id, the result is
        // "token not available".
        if (AdAvailability.isAvailable()) {
            return "app in background";
        }
        if (!ClassUtils.isGarrevoAvailable()) {
            return "Garrevo not available";
        }
        if (!sizeOk) {
            return "Banner size not available";
        }
        // init() creates the preference store from this context on first use, so the interstitial
        // listener's later getInstance() call finds it.
        if (!AdPreferences.init(context).isAdvertiseEnabled()) {
            return "Advertise not enable";
        }
        // TextUtils.isEmpty treats null and "" alike, so a missing game id or placement id refuses
        // the load either way.
        if (TextUtils.isEmpty(ConfigManager.getInstance().getGroupId()) || TextUtils.isEmpty(placementId(format))) {
            return "token not available";
        }
        return null;
    }

    private static void initSdk(Context context) {
        if (!sdkInitialized) {
            // The application context keeps the SDK from holding on to an activity.
            UnityAds.initialize(context.getApplicationContext(), ConfigManager.getInstance().getGroupId());
            sdkInitialized = true;
        }
    }

    public void load(Activity activity, final GarrevoBannerAd bannerAd, final AdEventListener listener) {
        String msg = refusal(bannerAd.getContext(), sizeAvailable, "bn");
        if (msg != null) {
            if (listener != null) {
                listener.onAdFailed("un", msg);
            }
            return;
        }
        initSdk(bannerAd.getContext());
        // Each call builds a new BannerView bound to the config's banner placement; earlier views
        // are not reused.
        BannerView bannerView = new BannerView(bannerAd.getContext(), placementId("bn"));
        bannerView.setListener(new BannerView.Listener() {
            @Override
            public void onLoaded(BannerView view) {
                // A banner that bannerAd already marks as failed is not filled and its callback is
                // not told, but the event listener still hears of the load.
                if (!bannerAd.isFailed()) {
                    // Clears the previous banner so only the newest view sits in the container.
                    bannerAd.removeAllViews();
                    bannerAd.addView(view);
                    if (bannerAd.getBannerCallback() != null) {
                        bannerAd.getBannerCallback().onAdLoaded();
                    }
                }
                if (listener != null) {
                    listener.onAdLoaded("un", null);
                }
            }

            @Override
            public void onFailed(BannerView view, String message) {
                if (listener != null) {
                    listener.onAdFailed("un", message);
                }
            }

            @Override
            public void onClick(BannerView view) {
                if (bannerAd.getBannerCallback() != null) {
                    // A banner click reaches the banner callback as onAdOpened.
                    bannerAd.getBannerCallback().onAdOpened();
                }
                if (listener != null) {
                    listener.onAdClicked("un", null);
                }
            }
        });
        bannerView.load();
    }

    public void loadRewarded(Activity activity, RewardedCallback callback, AdEventListener listener) {
        // Callback and listener are stored before the refusal check, so even a refused load
        // replaces the ones that the shared rewarded listener reports to.
        this.rewardedCallback = callback;
        this.eventListener = listener;
        String msg = refusal(activity, true, "rw");
        if (msg != null) {
            if (listener != null) {
                listener.onAdFailed("un", msg);
            }
            return;
        }
        initSdk(activity);
        // Stored for isRewardedLoaded and showRewarded, which read nothing else to find the
        // placement.
        rewardedPlacement = placementId("rw");
        UnityAds.load(rewardedPlacement, rewardedListener);
    }

    public Boolean isRewardedLoaded(Activity activity, RewardedCallback callback) {
        return UnityAds.isReady(rewardedPlacement);
    }

    public void showRewarded(Activity activity, RewardedCallback callback) {
        // Events from this show go through rewardedListener, which reports to the callback stored
        // by loadRewarded.
        UnityAds.show(activity, rewardedPlacement, rewardedListener);
    }

    public void load(Activity activity, InterstitialCallback callback, AdEventListener listener) {
        this.interstitialCallback = callback;
        this.eventListener = listener;
        String msg = refusal(activity, true, "in");
        if (msg != null) {
            if (listener != null) {
                listener.onAdFailed("un", msg);
            }
            return;
        }
        initSdk(activity);
        interstitialPlacement = placementId("in");
        UnityAds.load(interstitialPlacement, interstitialListener);
    }

    public Boolean isLoaded(Activity activity, InterstitialCallback callback) {
        return UnityAds.isReady(interstitialPlacement);
    }

    /**
     * Skipped while less than the configured minimum interval has passed since the last
     * interstitial show (a last-show time of 0 means none yet).
     */
    public void show(Activity activity, InterstitialCallback callback) {
        AdPreferences preferences = AdPreferences.init(activity);
        // Example: with a minimum interval of 30000 and a last show 10000 ms ago, 10000 < 30000
        // and the show is skipped; once 30000 ms or more have passed it goes ahead.
        if (preferences.getLastInterstitialShowTime() != 0 && TimeUtils.now() - preferences.getLastInterstitialShowTime() < ConfigManager.getInstance().getInterstitialMinInterval()) {
            Logger.log("Interstitial", "limit show");
            return;
        }
        // The last-show stamp this check reads is written by the listener's onStart, not here.
        UnityAds.show(activity, interstitialPlacement, interstitialListener);
    }
}
