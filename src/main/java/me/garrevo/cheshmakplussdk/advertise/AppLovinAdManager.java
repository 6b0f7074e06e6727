/*
 * Wraps the AppLovin SDK to request and show banner, interstitial and rewarded ads for the SDK's
 * placements. It reports each step to an AdEventListener under the network tag "al" and to
 * per-format callbacks. Each request first checks availability, preferences and stored tokens. It
 * then calls initSdk, which builds one process-wide AppLovinSdk shared by all instances, and after
 * a fixed Handler delay loads the ad for the placement's zone id. Loaded interstitial and rewarded
 * ads are held in fields: the isReady methods request a new one when a field is empty, and the
 * tryShow methods present it on the main thread, where display triggers loading the next one.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Map;

import me.garrevo.cheshmakplussdk.R;
import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.GarrevoPlus;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.AdDebugSettings;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;

public class AppLovinAdManager {

    /**
     * Static together with appLovinSdk, so the SDK is set up once per process rather than once per
     * manager instance.
     */
    private static boolean sdkInitialized = false;
    private static AppLovinSdk appLovinSdk;
    /**
     * Most recent view built by loadBannerAd; attachBanner puts it into the container, so a later
     * load replaces what gets attached.
     */
    AppLovinAdView bannerView;
    /**
     * Recreated by every loadRewarded and played by showRewarded, so a show needs an earlier load.
     */
    AppLovinIncentivizedInterstitial incentivizedAd;
    /**
     * Both callbacks are stored by the request methods and read by the shared load and show
     * listeners; each new request replaces the previous one, even if that request then fails.
     */
    InterstitialCallback interstitialCallback;
    RewardedCallback rewardedCallback;
    private Activity activity;
    /**
     * Starts as BANNER; readBannerSize can set it to null for an unknown size, after which
     * requestBanner refuses every request.
     */
    private AppLovinAdSize adSize = AppLovinAdSize.BANNER;
    /**
     * Set by interstitialLoadListener and cleared at the start of each loadInterstitial; non-null
     * means an ad is ready to show.
     */
    private AppLovinAd interstitialAd;
    private AppLovinAd rewardedAd;
    /**
     * Set by both requestInterstitial and requestRewarded, so the listener of the latest request
     * of either format receives the events of both.
     */
    private AdEventListener eventListener;
    /**
     * A single listener instance is reused for every interstitial load: it stores the ad before
     * notifying. Failures reach only eventListener; interstitialCallback hears nothing.
     */
    AppLovinAdLoadListener interstitialLoadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            interstitialAd = appLovinAd;
            if (interstitialCallback != null) {
                interstitialCallback.onAdLoaded();
            }
            if (eventListener != null) {
                eventListener.onAdLoaded("al", null);
            }
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            if (eventListener != null) {
                eventListener.onAdFailed("al", "Failed code is :" + errorCode);
            }
        }
    };
    /**
     * Same pattern as interstitialLoadListener, filling rewardedAd; a failed load leaves
     * rewardedAd null and notifies only eventListener.
     */
    AppLovinAdLoadListener rewardedLoadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            rewardedAd = appLovinAd;
            if (rewardedCallback != null) {
                rewardedCallback.onRewardedVideoAdLoaded();
            }
            if (eventListener != null) {
                eventListener.onAdLoaded("al", null);
            }
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            if (eventListener != null) {
                eventListener.onAdFailed("al", "Failed code is :" + errorCode);
            }
        }
    };
    /**
     * Set by userRewardVerified during a show and read in adHidden to decide whether onRewarded
     * fires; showRewarded resets it before each play.
     */
    private boolean rewardGranted = false;

    /**
     * Maps the banner_size attribute: "0" gives BANNER and "1" gives LEADER. Any other value gives
     * null; for example "2" leads requestBanner to fail with "Banner size not available".
     */
    private AppLovinAdSize parseAdSize(String bannerSize) {
        if ("0".equals(bannerSize)) {
            return AppLovinAdSize.BANNER;
        } else if ("1".equals(bannerSize)) {
            return AppLovinAdSize.LEADER;
        } else {
            return null;
        }

    }

    /**
     * Records the activity on every call but builds the SDK only on the first: consent is set, the
     * instance is created with the ConfigManager key, verbose logging is enabled, and then it is
     * initialised. Later calls reuse the static instance, whatever the key or consent flag is by
     * then.
     */
    public void initSdk(final Activity activity) throws Exception {
        this.activity = activity;
        if (!sdkInitialized && appLovinSdk == null) {
            // Consent is set before getInstance and initializeSdk so the SDK starts with it;
            // restricted mode reports no consent.
            if (AdDebugSettings.consentRestricted) {
                AppLovinPrivacySettings.setHasUserConsent(false, GarrevoPlus.applicationContext);
            } else {
                AppLovinPrivacySettings.setHasUserConsent(true, GarrevoPlus.applicationContext);
            }

            appLovinSdk = AppLovinSdk.getInstance(ConfigManager.getInstance().getAppLovinSdkKey(), new AppLovinSdkSettings(), this.activity);

            appLovinSdk.getSettings().setVerboseLogging(true);

            AppLovinSdk.initializeSdk(activity);

            sdkInitialized = true;
        }
    }

    /**
     * Returns the AdPreferences singleton, creating it from the given context on first use.
     */
    private AdPreferences getPreferences(Context context) {
        AdPreferences preferences = AdPreferences.getInstance();

        if (preferences == null) {
            preferences = AdPreferences.init(context);
        }

        return preferences;

    }

    /**
     * Builds a fresh AppLovinAdView at the current adSize. Display events go to the listener, hide
     * events to the banner's callback, clicks to both, and display failures to the listener. It
     * then loads the placement's banner zone, with results handled by BannerAdLoadListener. If the
     * zone id is empty, nothing is loaded and no failure is reported.
     */
    final void loadBannerAd(final Activity activity, final GarrevoBannerAd bannerAd, final AdEventListener listener, final String placementId) {

        // Needs initSdk to have run first, since appLovinSdk is a static field that stays null
        // until then.
        bannerView = new AppLovinAdView(appLovinSdk, adSize, activity);

        bannerView.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                if (listener != null) {
                    listener.onAdShown("al");
                }
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                if (bannerAd.getBannerCallback() != null) {
                    bannerAd.getBannerCallback().onAdClosed();
                }
            }
        });
        // Ad click callback
        bannerView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                if (bannerAd.getBannerCallback() != null) {
                    bannerAd.getBannerCallback().onAdOpened();
                }
                if (listener != null) {
                    listener.onAdClicked("al", null);
                }
            }
        });
        // Reports display failures; the other view events are unused
        bannerView.setAdViewEventListener(new AppLovinAdViewEventListener() {
            @Override
            public void adOpenedFullscreen(AppLovinAd ad, AppLovinAdView adView) {
            }

            @Override
            public void adClosedFullscreen(AppLovinAd ad, AppLovinAdView adView) {
            }

            @Override
            public void adLeftApplication(AppLovinAd ad, AppLovinAdView adView) {
            }

            @Override
            public void adFailedToDisplay(AppLovinAd ad, AppLovinAdView adView, AppLovinAdViewDisplayErrorCode code) {
                if (listener != null) {
                    listener.onAdFailed("al", "Failed number is :" + code);
                }
            }
        });
        // Load the advertisement
        if (!TextUtils.isEmpty(ConfigManager.getInstance().getBannerZoneId(placementId)))
            appLovinSdk.getAdService().loadNextAdForZoneId(ConfigManager.getInstance().getBannerZoneId(placementId), new BannerAdLoadListener(this, listener, activity, bannerAd));
    }

    private void loadInterstitial(final Activity activity, final String placementId) {
        interstitialAd = null;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appLovinSdk.getAdService().loadNextAdForZoneId(ConfigManager.getInstance().getInterstitialZoneId(placementId), interstitialLoadListener);
                }
            });
        } else {
            appLovinSdk.getAdService().loadNextAdForZoneId(ConfigManager.getInstance().getInterstitialZoneId(placementId), interstitialLoadListener);
        }
    }

    private void loadRewarded(final Activity activity, final String placementId) {
        rewardedAd = null;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    incentivizedAd = AppLovinIncentivizedInterstitial.create(ConfigManager.getInstance().getRewardedZoneId(placementId), appLovinSdk);
                    // Load an incentivized ad
                    incentivizedAd.preload(rewardedLoadListener);
                }
            });
        } else {
            incentivizedAd = AppLovinIncentivizedInterstitial.create(ConfigManager.getInstance().getRewardedZoneId(placementId), appLovinSdk);
            // Load an incentivized ad
            incentivizedAd.preload(rewardedLoadListener);
        }
    }

    /**
     * Runs checks in order: availability, Garrevo presence and a known size, then the app and
     * banner tokens. It then initialises the SDK and loads the banner 1500 ms later. Off the main
     * thread, the same steps run through BannerSetupTask on the UI thread. A null activity, or one
     * without resources, ends without any callback.
     */
    void requestBanner(final Activity activity, final GarrevoBannerAd bannerAd, final AdEventListener listener, final String placementId) {

        String errorMsg;
        if (AdAvailability.isAvailable() || !ClassUtils.isGarrevoAvailable() || adSize == null) {

            // Messages follow the check order, so the first failing condition is reported; with
            // Garrevo absent and adSize null the message is "Garrevo not available".
            if (AdAvailability.isAvailable()) {
                errorMsg = "app in background";
            } else if (!ClassUtils.isGarrevoAvailable()) {
                errorMsg = "Garrevo not available";
            } else {
                errorMsg = "Banner size not available";
            }

            if (listener != null) {
                listener.onAdFailed("al", errorMsg);
            }

            return;
        }
        // Uses the activity stored by an earlier call, because this.activity is only updated after
        // the token check.
        AdPreferences preferences = getPreferences(this.activity);
        if (preferences.getAppToken() == null || preferences.getAppToken().isEmpty() || preferences.getBannerToken() == null || preferences.getBannerToken().isEmpty()) {
            if (listener != null) {
                listener.onAdFailed("al", "token not available");
            }

            return;
        }
        this.activity = activity;
        if (activity != null && activity.getResources() != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(new BannerSetupTask(this, activity, bannerAd, listener, placementId));
            } else {
                try {
                    initSdk(activity);

                    // new Handler() binds to this thread's looper, which is the main one here, and
                    // loadBannerAd runs 1500 ms after initSdk returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadBannerAd(activity, bannerAd, listener, placementId);
                        }
                    }, 1500);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onAdFailed("al", e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Reads banner_size from the view's XML attributes and recycles the TypedArray before parsing,
     * since only the string is kept. A missing or empty value keeps the current adSize; any other
     * string goes through parseAdSize and may set it to null.
     */
    void readBannerSize(AttributeSet attributeSet, Context context) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.GarrevoBannerAd);
        String bannerSize = attributes.getString(R.styleable.GarrevoBannerAd_banner_size);
        attributes.recycle();
        if (bannerSize != null && !bannerSize.equals(""))
            adSize = parseAdSize(bannerSize);
    }

    /**
     * Stores the callback and listener first, then checks availability, the advertise-enabled
     * flag, and the app and interstitial tokens. It initialises the SDK and loads the interstitial
     * 500 ms later on the calling thread's looper, so it must be called from a thread that has a
     * Looper.
     */
    void requestInterstitial(final Activity activity, InterstitialCallback interstitialCallback, AdEventListener listener, final String placementId) {
        this.eventListener = listener;
        this.interstitialCallback = interstitialCallback;

        if (AdAvailability.isAvailable() || !ClassUtils.isGarrevoAvailable()) {
            String errorMsg = AdAvailability.isAvailable() ? "app in background" : "Garrevo not available";
            Logger.log("Interstitial", "isBackground");

            if (listener != null) {
                listener.onAdFailed("al", errorMsg);
            }
            return;
        }

        AdPreferences preferences = getPreferences(this.activity);

        if (!preferences.isAdvertiseEnabled()) {
            String msg = "Advertise not enable";
            if (listener != null) {
                listener.onAdFailed("al", msg);
            }
            return;
        }

        if (preferences.getAppToken() == null || preferences.getAppToken().isEmpty() || preferences.getInterstitialToken() == null || preferences.getInterstitialToken().isEmpty()) {
            String msg = "token not available";
            if (listener != null) {
                listener.onAdFailed("al", msg);
            }
            return;
        }
        // An initSdk exception is reported to the listener with its message, and no load is
        // scheduled.
        try {
            initSdk(activity);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onAdFailed("al", e.getLocalizedMessage());
            }
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadInterstitial(activity, placementId);
            }
        }, 500);
    }

    /**
     * Returns true when an ad is held. Otherwise it starts a request with the last stored
     * eventListener and returns false, so each call while the field is null issues another
     * request, even while a load is already in progress.
     */
    Boolean isInterstitialReady(Activity activity, InterstitialCallback interstitialCallback, String placementId) {
        if (interstitialAd == null) {
            requestInterstitial(activity, interstitialCallback, eventListener, placementId);
            return false;
        }
        return true;
    }

    /**
     * Shows the ad only when the SDK reports itself enabled; otherwise nothing happens and no
     * callback fires. On display it starts the next load, counts the show and records its time for
     * the interval check in tryShowInterstitial.
     */
    private void showInterstitial(final Activity activity, final String placementId) {
        if (appLovinSdk.isEnabled()) {
            // Create an ad dialog and specify callbacks
            AppLovinInterstitialAdDialog interstitialAdDialog = AppLovinInterstitialAd.create(appLovinSdk, activity);

            interstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    // loadInterstitial nulls interstitialAd immediately, so the ad now on screen
                    // cannot be shown again.
                    loadInterstitial(activity, placementId);
                    AdPreferences preferences = getPreferences(AppLovinAdManager.this.activity);

                    if (interstitialCallback != null) {
                        interstitialCallback.onAdOpened();
                    }
                    // The count and timestamp persist in AdPreferences; the timestamp feeds the
                    // minimum-interval check in tryShowInterstitial.
                    preferences.setInterstitialShowCount(preferences.getInterstitialShowCount() + 1);
                    preferences.setLastInterstitialShowTime(TimeUtils.now());
                    if (eventListener != null) {
                        eventListener.onAdShown("al");
                    }
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdClosed();
                    }
                }
            });
            interstitialAdDialog.setAdClickListener(new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd appLovinAd) {
                    if (eventListener != null) {
                        eventListener.onAdClicked("al", null);
                    }
                }
            });
            interstitialAdDialog.showAndRender(interstitialAd);
        }
    }

    /**
     * Does nothing without a loaded ad, or when the previous show falls within the minimum
     * interval; otherwise it shows on the UI thread.
     */
    void tryShowInterstitial(final Activity activity, InterstitialCallback interstitialCallback, final String placementId) {
        if (interstitialAd != null) {
            AdPreferences preferences = AdPreferences.getInstance();
            // A stored time of 0 means no show has been recorded, so the interval check is
            // skipped.
            if (preferences.getLastInterstitialShowTime() != 0) {
                // Example: last show at T, interval 60000 and now T+30000 gives delta 30000, which
                // is below 60000, so it logs "limit show" and returns; units are whatever
                // TimeUtils.now and ConfigManager use.
                long deltaTime = TimeUtils.now() - preferences.getLastInterstitialShowTime();
                if (deltaTime < ConfigManager.getInstance().getInterstitialMinInterval()) {
                    Logger.log("Interstitial", "limit show");
                    return;
                }
            }

            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInterstitial(activity, placementId);
                    }
                });
            } else {
                showInterstitial(activity, placementId);
            }
        }
    }

    /**
     * Plays incentivizedAd only when the SDK is enabled. Reward verification sets rewardGranted;
     * the other reward outcomes are ignored. On hide, onRewardedVideoAdClosed fires, followed by
     * onRewarded only when the reward was verified. With a null rewardedCallback, neither fires.
     */
    private void showRewarded(final Activity activity, final String placementId) {
        if (appLovinSdk.isEnabled()) {
            // Reset before each play so that a verified reward from an earlier show cannot grant
            // this one.
            rewardGranted = false;
            incentivizedAd.show(activity, new AppLovinAdRewardListener() {

                @Override
                public void userRewardVerified(AppLovinAd ad, Map<String, String> response) {
                    rewardGranted = true;
                }

                @Override
                public void userOverQuota(AppLovinAd ad, Map<String, String> response) {

                }

                @Override
                public void userRewardRejected(AppLovinAd ad, Map<String, String> response) {

                }

                @Override
                public void validationRequestFailed(AppLovinAd ad, int responseCode) {

                }

                @Override
                public void userDeclinedToViewAd(AppLovinAd ad) {

                }
            }, null, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    // Starts the next load once this ad is on screen, which nulls rewardedAd and
                    // replaces incentivizedAd.
                    loadRewarded(activity, placementId);
                    AdPreferences preferences = getPreferences(AppLovinAdManager.this.activity);

                    if (rewardedCallback != null) {
                        rewardedCallback.onRewardedVideoAdOpened();
                    }
                    if (eventListener != null) {
                        eventListener.onAdShown("al");
                    }
                }

                // Closing notification comes before the reward, so onRewarded always follows
                // onRewardedVideoAdClosed.
                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    if (rewardedCallback != null) {
                        rewardedCallback.onRewardedVideoAdClosed();
                        if (rewardGranted) {
                            rewardedCallback.onRewarded();
                        }
                    }
                }
            }, new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd appLovinAd) {
                    if (eventListener != null) {
                        eventListener.onAdClicked("al", null);
                    }
                }
            });
        }
    }

    /**
     * Replaces the container's children with the current bannerView and reports onAdLoaded. It is
     * skipped when either is null or the banner is marked failed.
     */
    void attachBanner(GarrevoBannerAd bannerAd) {
        if (bannerAd != null &&
                bannerView != null &&
                !bannerAd.isFailed()) {
            bannerAd.removeAllViews();
            bannerAd.addView(bannerView);
            if (bannerAd.getBannerCallback() != null) {
                bannerAd.getBannerCallback().onAdLoaded();
            }
        }
    }

    /**
     * Mirrors requestInterstitial, using the rewarded token and a 500 ms delayed loadRewarded.
     */
    void requestRewarded(final Activity activity, RewardedCallback rewardedCallback, AdEventListener listener, final String placementId) {
        this.eventListener = listener;
        this.rewardedCallback = rewardedCallback;

        if (AdAvailability.isAvailable() || !ClassUtils.isGarrevoAvailable()) {
            String errorMsg = AdAvailability.isAvailable() ? "app in background" : "Garrevo not available";
            if (listener != null) {
                listener.onAdFailed("al", errorMsg);
            }
            return;
        }

        // Unlike requestInterstitial, preferences are read with the activity passed in.
        AdPreferences preferences = getPreferences(activity);

        if (!preferences.isAdvertiseEnabled()) {
            String msg = "Advertise not enable";
            if (listener != null) {
                listener.onAdFailed("al", msg);
            }
            return;
        }

        if (preferences.getAppToken() == null || preferences.getAppToken().isEmpty() || preferences.getRewardedToken() == null || preferences.getRewardedToken().isEmpty()) {
            String msg = "token not available";
            if (listener != null) {
                listener.onAdFailed("al", msg);
            }
            return;
        }

        try {
            initSdk(activity);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onAdFailed("al", e.getLocalizedMessage());
            }
            return;

        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRewarded(activity, placementId);
            }
        }, 500);
    }

    /**
     * Returns true when a rewarded ad is held; otherwise it starts a request with the last
     * eventListener and returns false.
     */
    Boolean isRewardedReady(Activity activity, RewardedCallback rewardedCallback, String placementId) {
        if (rewardedAd == null) {
            requestRewarded(activity, rewardedCallback, eventListener, placementId);
            return false;
        }
        return true;
    }

    /**
     * No minimum interval applies here, unlike interstitials; a loaded ad is shown on the UI
     * thread.
     */
    void tryShowRewarded(final Activity activity, RewardedCallback rewardedCallback, final String placementId) {
        if (rewardedAd != null) {

            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRewarded(activity, placementId);
                    }
                });
            } else {
                showRewarded(activity, placementId);
            }
        }
    }
}
