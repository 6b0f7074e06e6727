/*
 * Wraps the IronSource SDK for banner, interstitial and rewarded ads, reporting to an
 * AdEventListener as network "is". Interstitial and rewarded ads follow the same path as in
 * ChartboostAdapter. Refusal gates each load, and initSdk starts the SDK once per process. One of
 * two long-lived listeners forwards events to the callback and listener saved by the latest load,
 * and loads again on close. A banner gets a fresh IronSourceBannerView on every load, with a
 * listener tied to that call's GarrevoBannerAd and listener. setAttributes must run before the
 * banner load for the XML size to count, and interstitial load must run before show, which uses
 * the activity load saved.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerView;
import com.ironsource.mediationsdk.IronSourceListener;

import me.garrevo.cheshmakplussdk.R;
import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;

/**
 * IronSource banner, interstitial and rewarded ads. The app key comes from the config.
 */
public class IronSourceAdapter {

    /**
     * Static, so all adapter instances share it and IronSource.init runs at most once per process.
     */
    private static boolean sdkInitialized = false;
    /**
     * True by default, so a banner without a banner_size attribute counts as the standard size.
     */
    private boolean sizeAvailable = true;
    /**
     * Set only by the interstitial load.
     */
    private Activity activity;
    /**
     * These three fields are overwritten by every interstitial or rewarded load, so earlier loads'
     * events reach the latest callback and listener.
     */
    private AdEventListener eventListener;
    private InterstitialCallback interstitialCallback;
    private RewardedCallback rewardedCallback;

    private final IronSourceListener interstitialListener = new IronSourceListener() {
        @Override
        public void onLoaded(String adUnit) {
            if (interstitialCallback != null) {
                interstitialCallback.onAdLoaded();
            }
            if (eventListener != null) {
                eventListener.onAdLoaded("is", null);
            }
        }

        @Override
        public void onFailed(String adUnit, String message) {
            // Load failures reach only the event listener; interstitialCallback.onAdFailedToLoad
            // is not called here.
            if (eventListener != null) {
                eventListener.onAdFailed("is", message);
            }
        }

        @Override
        public void onStart(String adUnit) {
            // getInstance relies on AdPreferences.init having run, which refusal does on every
            // load before any event can arrive.
            AdPreferences preferences = AdPreferences.getInstance();
            preferences.setInterstitialShowCount(preferences.getInterstitialShowCount() + 1);
            preferences.setLastInterstitialShowTime(TimeUtils.now());
            if (interstitialCallback != null) {
                interstitialCallback.onAdOpened();
            }
            if (eventListener != null) {
                eventListener.onAdShown("is");
            }
        }

        @Override
        public void onClick(String adUnit) {
            if (eventListener != null) {
                eventListener.onAdClicked("is", null);
            }
        }

        // Interstitials carry no reward, so nothing is forwarded.
        @Override
        public void onReward(String adUnit) {
        }

        @Override
        public void onClose(String adUnit) {
            if (interstitialCallback != null) {
                interstitialCallback.onAdClosed();
            }
            // The next ad of the same placement is loaded once one has been shown.
            IronSource.load(adUnit, this);
        }
    };

    private final IronSourceListener rewardedListener = new IronSourceListener() {
        @Override
        public void onLoaded(String adUnit) {
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdLoaded();
            }
            if (eventListener != null) {
                eventListener.onAdLoaded("is", null);
            }
        }

        @Override
        public void onFailed(String adUnit, String message) {
            if (eventListener != null) {
                eventListener.onAdFailed("is", message);
            }
        }

        @Override
        public void onStart(String adUnit) {
            // Rewarded starts are not counted or timed, so they never delay the next interstitial
            // in show.
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdOpened();
            }
            if (eventListener != null) {
                eventListener.onAdShown("is");
            }
        }

        @Override
        public void onClick(String adUnit) {
            if (eventListener != null) {
                eventListener.onAdClicked("is", null);
            }
        }

        @Override
        public void onReward(String adUnit) {
            // The only place onRewarded is sent; the event listener hears nothing of rewards.
            if (rewardedCallback != null) {
                rewardedCallback.onRewarded();
            }
        }

        @Override
        public void onClose(String adUnit) {
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdClosed();
            }
            // The next ad of the same placement is loaded once one has been shown.
            IronSource.load(adUnit, this);
        }
    };

    /**
     * "0" (or no value) is the standard banner; any other code has no IronSource size, so the
     * banner load fails.
     */
    public void setAttributes(AttributeSet attributeSet, Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.GarrevoBannerAd);
        String size = typedArray.getString(R.styleable.GarrevoBannerAd_banner_size);
        typedArray.recycle();
        if (size != null && !size.equals("")) {
            // E.g. "0" gives true and "1" gives false; a missing or empty value keeps the earlier
            // setting.
            sizeAvailable = "0".equals(size);
        }
    }

    // Why a load may not start, or null when it may.
    private String refusal(Context context, boolean sizeOk) {
        // Checks run in this order and the first failing one names the reason; e.g. a size of "2"
        // with advertising disabled gives "Banner size not available".
        if (AdAvailability.isAvailable()) {
            return "app in background";
        }
        if (!ClassUtils.isGarrevoAvailable()) {
            return "Garrevo not available";
        }
        // Only the banner load passes sizeAvailable here; the interstitial and rewarded loads pass
        // true.
        if (!sizeOk) {
            return "Banner size not available";
        }
        if (!AdPreferences.init(context).isAdvertiseEnabled()) {
            return "Advertise not enable";
        }
        // Only the app key is needed, since initSdk passes just that to IronSource.init.
        if (TextUtils.isEmpty(ConfigManager.getInstance().getIronSourceAppKey())) {
            return "token not available";
        }
        return null;
    }

    private static void initSdk(Context context) {
        if (!sdkInitialized) {
            // Only the first load's context is used; later loads skip this block.
            IronSource.init(context.getApplicationContext(), ConfigManager.getInstance().getIronSourceAppKey());
            // Set after init returns, so if init throws, the next load tries again.
            sdkInitialized = true;
        }
    }

    public void load(Activity activity, final GarrevoBannerAd bannerAd, final AdEventListener listener) {
        // The banner's own context is used throughout; the activity argument is unused.
        String msg = refusal(bannerAd.getContext(), sizeAvailable);
        if (msg != null) {
            if (listener != null) {
                listener.onAdFailed("is", msg);
            }
            return;
        }
        initSdk(bannerAd.getContext());
        // A new view is made for every load and is not kept in a field.
        IronSourceBannerView bannerView = new IronSourceBannerView(bannerAd.getContext());
        bannerView.setListener(new IronSourceBannerView.Listener() {
            @Override
            public void onLoaded(IronSourceBannerView view) {
                // If the banner was already marked failed, the view is discarded, but the listener
                // still hears the load.
                if (!bannerAd.isFailed()) {
                    bannerAd.removeAllViews();
                    bannerAd.addView(view);
                    if (bannerAd.getBannerCallback() != null) {
                        bannerAd.getBannerCallback().onAdLoaded();
                    }
                }
                if (listener != null) {
                    listener.onAdLoaded("is", null);
                }
            }

            @Override
            public void onFailed(IronSourceBannerView view, String message) {
                // Banner failures go only to the listener; the BannerCallback is not told here.
                if (listener != null) {
                    listener.onAdFailed("is", message);
                }
            }

            @Override
            public void onClick(IronSourceBannerView view) {
                // A banner click reaches the app as onAdOpened.
                if (bannerAd.getBannerCallback() != null) {
                    bannerAd.getBannerCallback().onAdOpened();
                }
                if (listener != null) {
                    listener.onAdClicked("is", null);
                }
            }
        });
        // Started only after the listener is set, so the result has a receiver.
        bannerView.load();
    }

    public void loadRewarded(Activity activity, RewardedCallback callback, AdEventListener listener) {
        this.rewardedCallback = callback;
        this.eventListener = listener;
        // Size applies only to banners, so it is passed as acceptable.
        String msg = refusal(activity, true);
        if (msg != null) {
            if (listener != null) {
                listener.onAdFailed("is", msg);
            }
            return;
        }
        initSdk(activity);
        IronSource.load(IronSource.REWARDED, rewardedListener);
    }

    public Boolean isRewardedLoaded(Activity activity, RewardedCallback callback) {
        // Ignores both arguments and asks IronSource whether a rewarded ad is ready.
        return IronSource.isReady(IronSource.REWARDED);
    }

    public void showRewarded(Activity activity, RewardedCallback callback) {
        // No interval check here, unlike interstitial show; the callback argument is unused, and
        // events go to the one saved by loadRewarded.
        IronSource.show(activity, IronSource.REWARDED, rewardedListener);
    }

    public void load(Activity activity, InterstitialCallback callback, AdEventListener listener) {
        // Kept for show, which takes no activity of its own.
        this.activity = activity;
        this.interstitialCallback = callback;
        this.eventListener = listener;
        String msg = refusal(activity, true);
        if (msg != null) {
            if (listener != null) {
                listener.onAdFailed("is", msg);
            }
            return;
        }
        initSdk(activity);
        IronSource.load(IronSource.INTERSTITIAL, interstitialListener);
    }

    public Boolean isLoaded(Activity activity, InterstitialCallback callback) {
        // Ignores both arguments and asks IronSource whether an interstitial is ready.
        return IronSource.isReady(IronSource.INTERSTITIAL);
    }

    /**
     * Skipped while less than the configured minimum interval has passed since the last
     * interstitial show (a last-show time of 0 means none yet). Uses the activity given to load.
     */
    public void show(InterstitialCallback callback) {
        AdPreferences preferences = AdPreferences.init(activity);
        // E.g. with a minimum interval of 30000, a last show at 100000 and now at 120000, the gap
        // 20000 is too short and the show is skipped; at 130000 it goes ahead.
        if (preferences.getLastInterstitialShowTime() != 0 && TimeUtils.now() - preferences.getLastInterstitialShowTime() < ConfigManager.getInstance().getInterstitialMinInterval()) {
            Logger.log("Interstitial", "limit show");
            return;
        }
        // The callback argument is unused; events go to interstitialCallback from the last load.
        IronSource.show(activity, IronSource.INTERSTITIAL, interstitialListener);
    }
}
