/*
 * Wraps the Chartboost SDK for interstitial and rewarded ads, and forwards its events both to the
 * app's callback and to an AdEventListener as network "ch". A load first runs refusal; any reason
 * found is reported as a failure and the load stops. Otherwise the SDK is started once per process
 * and Chartboost.load is called with one of two long-lived listeners. Those listeners read the
 * callback and listener saved by the latest load and request the next ad themselves on close.
 * Interstitial starts are counted and timed in AdPreferences, which show reads to space
 * interstitials apart.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostListener;

import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;

/**
 * Chartboost interstitial and rewarded ads. The app id and the app signature come from the config.
 */
public class ChartboostAdapter {

    /**
     * Static, so all adapter instances share it and Chartboost.start runs at most once per
     * process.
     */
    private static boolean sdkInitialized = false;
    /**
     * These three fields are overwritten by every load, so events from an earlier load reach
     * whatever the latest load passed in.
     */
    private AdEventListener eventListener;
    private InterstitialCallback interstitialCallback;
    private RewardedCallback rewardedCallback;

    private final ChartboostListener interstitialListener = new ChartboostListener() {
        @Override
        public void onLoaded(String adType) {
            if (interstitialCallback != null) {
                interstitialCallback.onAdLoaded();
            }
            if (eventListener != null) {
                eventListener.onAdLoaded("ch", null);
            }
        }

        @Override
        public void onFailed(String adType, String message) {
            // Load failures reach only the event listener; interstitialCallback.onAdFailedToLoad
            // is not called here.
            if (eventListener != null) {
                eventListener.onAdFailed("ch", message);
            }
        }

        @Override
        public void onStart(String adType) {
            // getInstance relies on AdPreferences.init having run, which refusal does on every
            // load before any event can arrive.
            AdPreferences preferences = AdPreferences.getInstance();
            preferences.setInterstitialShowCount(preferences.getInterstitialShowCount() + 1);
            preferences.setLastInterstitialShowTime(TimeUtils.now());
            if (interstitialCallback != null) {
                interstitialCallback.onAdOpened();
            }
            if (eventListener != null) {
                eventListener.onAdShown("ch");
            }
        }

        @Override
        public void onClick(String adType) {
            if (eventListener != null) {
                eventListener.onAdClicked("ch", null);
            }
        }

        // Interstitials carry no reward, so nothing is forwarded.
        @Override
        public void onReward(String adType) {
        }

        @Override
        public void onClose(String adType) {
            if (interstitialCallback != null) {
                interstitialCallback.onAdClosed();
            }
            // The next ad of the same placement is loaded once one has been shown.
            Chartboost.load(adType, this);
        }
    };

    private final ChartboostListener rewardedListener = new ChartboostListener() {
        @Override
        public void onLoaded(String adType) {
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdLoaded();
            }
            if (eventListener != null) {
                eventListener.onAdLoaded("ch", null);
            }
        }

        @Override
        public void onFailed(String adType, String message) {
            if (eventListener != null) {
                eventListener.onAdFailed("ch", message);
            }
        }

        @Override
        public void onStart(String adType) {
            // Rewarded starts are not counted or timed, so they never delay the next interstitial
            // in show.
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdOpened();
            }
            if (eventListener != null) {
                eventListener.onAdShown("ch");
            }
        }

        @Override
        public void onClick(String adType) {
            if (eventListener != null) {
                eventListener.onAdClicked("ch", null);
            }
        }

        @Override
        public void onReward(String adType) {
            // The only place onRewarded is sent; the event listener hears nothing of rewards.
            if (rewardedCallback != null) {
                rewardedCallback.onRewarded();
            }
        }

        @Override
        public void onClose(String adType) {
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdClosed();
            }
            // The next ad of the same placement is loaded once one has been shown.
            Chartboost.load(adType, this);
        }
    };

    // Why a load may not start, or null when it may.
    private String refusal(Context context) {
        // Checks run in this order, and the first failing one names the reason; e.g. with
        // advertising disabled and no app id, the result is "Advertise not enable".
        if (AdAvailability.isAvailable()) {
            return "app in background";
        }
        if (!ClassUtils.isGarrevoAvailable()) {
            return "Garrevo not available";
        }
        if (!AdPreferences.init(context).isAdvertiseEnabled()) {
            return "Advertise not enable";
        }
        // Both values are required because initSdk passes both to Chartboost.start.
        if (TextUtils.isEmpty(ConfigManager.getInstance().getChartboostAppId()) || TextUtils.isEmpty(ConfigManager.getInstance().getAppSecret())) {
            return "token not available";
        }
        return null;
    }

    private static void initSdk(Context context) {
        if (!sdkInitialized) {
            ConfigManager config = ConfigManager.getInstance();
            // Only the first load's context is used; later loads skip this block.
            Chartboost.start(context.getApplicationContext(), config.getChartboostAppId(), config.getAppSecret());
            // Set after start returns, so if start throws, the next load tries again.
            sdkInitialized = true;
        }
    }

    /**
     * The callback and listener are stored before the refusal check, so they are replaced even
     * when this load is refused.
     */
    public void loadRewarded(Activity activity, RewardedCallback callback, AdEventListener listener) {
        this.rewardedCallback = callback;
        this.eventListener = listener;
        String msg = refusal(activity);
        if (msg != null) {
            if (listener != null) {
                listener.onAdFailed("ch", msg);
            }
            return;
        }
        initSdk(activity);
        Chartboost.load(Chartboost.REWARDED, rewardedListener);
    }

    /**
     * Ignores both arguments and asks Chartboost whether a rewarded ad is ready.
     */
    public Boolean isRewardedLoaded(Activity activity, RewardedCallback callback) {
        return Chartboost.isReady(Chartboost.REWARDED);
    }

    /**
     * No interval check here, unlike interstitial show; the callback argument is unused, and
     * events go to the one saved by loadRewarded.
     */
    public void showRewarded(Activity activity, RewardedCallback callback) {
        Chartboost.show(activity, Chartboost.REWARDED, rewardedListener);
    }

    public void load(Activity activity, InterstitialCallback callback, AdEventListener listener) {
        this.interstitialCallback = callback;
        this.eventListener = listener;
        String msg = refusal(activity);
        if (msg != null) {
            if (listener != null) {
                listener.onAdFailed("ch", msg);
            }
            return;
        }
        initSdk(activity);
        Chartboost.load(Chartboost.INTERSTITIAL, interstitialListener);
    }

    public Boolean isLoaded(Activity activity, InterstitialCallback callback) {
        return Chartboost.isReady(Chartboost.INTERSTITIAL);
    }

    /**
     * Skipped while less than the configured minimum interval has passed since the last
     * interstitial show (a last-show time of 0 means none yet).
     */
    public void show(Activity activity, InterstitialCallback callback) {
        AdPreferences preferences = AdPreferences.init(activity);
        // E.g. with a minimum interval of 30000, a last show at 100000 and now at 120000, the gap
        // 20000 is too short and the show is skipped; at 130000 it goes ahead.
        if (preferences.getLastInterstitialShowTime() != 0 && TimeUtils.now() - preferences.getLastInterstitialShowTime() < ConfigManager.getInstance().getInterstitialMinInterval()) {
            Logger.log("Interstitial", "limit show");
            return;
        }
        // The callback argument is unused; events go to interstitialCallback from the last load.
        Chartboost.show(activity, Chartboost.INTERSTITIAL, interstitialListener);
    }
}
