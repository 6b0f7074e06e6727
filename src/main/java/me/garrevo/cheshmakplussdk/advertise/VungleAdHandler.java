/*
 * Wraps the Vungle SDK to load and show interstitial, rewarded and banner ads for a main placement
 * id, whose concrete Vungle placement ids come from ConfigManager. The load methods check the app
 * state, whether Garrevo is present, whether ads are enabled and whether the tokens exist. If all
 * checks pass, they set a requested flag for that ad kind and call loadAd, which initializes
 * Vungle (or waits while another initialization runs) and then loads every flagged placement. A
 * cached LoadAdCallback and PlayAdCallback route SDK events by comparing the reported id with the
 * configured ids, and pass them to the kind-specific callbacks and the shared AdEventListener. The
 * show methods switch to the UI thread before playing, and closing an interstitial or rewarded ad
 * starts a new load of that kind.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.vungle.warren.AdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

import me.garrevo.cheshmakplussdk.R;
import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.AdDebugSettings;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;

public class VungleAdHandler {


    /**
     * Static, so one flag is shared by every handler instance. It is true between the Vungle.init
     * call and its success or error callback, and any loadAd call made in that window polls
     * instead of starting a second initialization.
     */
    static boolean initializing;
    /**
     * Starts as BANNER and is changed only by applyXmlAttributes. It becomes null for an
     * unrecognised size, and loadBanner then refuses to load.
     */
    private AdConfig.AdSize adSize;
    /**
     * The three requested flags decide which placements initVungleAndLoad loads. The shown code
     * sets them to true but never back to false, so each later loadAd also reloads every kind that
     * was requested earlier.
     */
    private boolean rewardedRequested = false;
    private boolean interstitialRequested = false;
    private boolean bannerRequested = false;

    /**
     * Replaced by every loadInterstitial, loadRewarded and successful loadBanner call. Both SDK
     * callbacks read this field when an event arrives, so events go to whichever listener was set
     * last.
     */
    private AdEventListener eventListener;
    private LoadAdCallback loadAdCallback;
    private PlayAdCallback playAdCallback;
    // The main placements that the cached callbacks were made for.
    private String loadCallbackPlacementId;
    private String playCallbackPlacementId;
    /**
     * Read when events arrive, not captured, so the cached callbacks always reach the most
     * recently set interstitial and rewarded callbacks.
     */
    InterstitialCallback interstitialCallback;
    RewardedCallback rewardedCallback;
    /**
     * Assigned in loadBanner before any check passes. The load callback adds the VungleBanner view
     * to it, and the play callback reports close and click events through its banner callback.
     */
    private GarrevoBannerAd bannerAd;
    /**
     * Set by loadAd. The play callback uses it to read preferences and as the activity for the
     * automatic reload after an ad closes.
     */
    private Activity activity;


    public VungleAdHandler() {
        // The default size applies when no XML attribute overrides it.
        adSize = AdConfig.AdSize.BANNER;
    }

    /**
     * Maps the banner_size XML value to an SDK size: "0" gives BANNER and "5" gives
     * BANNER_LEADERBOARD. Any other value, such as "3", returns null, and loadBanner then fails
     * with "Banner size not available".
     */
    private AdConfig.AdSize parseAdSize(String size) {
        if ("0".equals(size)) {
            return AdConfig.AdSize.BANNER;
        } else {
            if ("5".equals(size)) {
                return AdConfig.AdSize.BANNER_LEADERBOARD;
            }
        }
        return null;
    }

    /**
     * Returns the AdPreferences singleton and creates it from the given context on first use, so
     * the callers' config reads do not see a null instance.
     */
    private AdPreferences getConfig(Context activity) {
        AdPreferences config = AdPreferences.getInstance();
        if (config == null) {
            config = AdPreferences.init(activity);
        }
        return config;
    }

    /**
     * Runs on the UI thread, because loadRewarded switches threads before calling it. It is the
     * rewarded counterpart of the checks inside loadInterstitial, and each failed check sends one
     * onAdFailed event with its reason.
     */
    private void checkAndStartRewarded(Activity activity, RewardedCallback listener, String placementId) {
        // Ads proceed only when AdAvailability reports false, which the failure message below
        // treats as the app being in the foreground, and Garrevo is present.
        if (!AdAvailability.isAvailable() && ClassUtils.isGarrevoAvailable()) {
            AdPreferences config = getConfig(activity);

            if (!config.isAdvertiseEnabled()) {
                if (eventListener != null)
                    eventListener.onAdFailed("vn", "Advertise not enable");

            } else {
                // The app token and the rewarded token must both be non-null and non-empty. An
                // empty string counts as missing.
                if (config.getAppToken() != null &&
                        !config.getAppToken().isEmpty() &&
                        config.getRewardedToken() != null &&
                        !config.getRewardedToken().isEmpty()) {
                    // Set before loadAd so that initVungleAndLoad, running now or after
                    // initialization, includes the rewarded placement.
                    rewardedRequested = true;
                    loadAd(activity, placementId);
                } else {
                    if (eventListener != null)
                        eventListener.onAdFailed("vn", "token not available");
                }
            }

        } else {
            if (eventListener != null)
                eventListener.onAdFailed("vn", AdAvailability.isAvailable() ? "app in background" : "Garrevo not available");
        }
    }

    /**
     * Banner placements need the Banners API with the current adSize, and every other placement
     * goes through Vungle.loadAd. The match is against the banner id configured for the main
     * placement, so an interstitial id equal to the banner id would also load as a banner.
     */
    private void loadAdByPlacement(String placementId, Activity activity, String mainPlacementId) {
        if (placementId.equals(ConfigManager.getInstance().getBannerPlacementId(mainPlacementId))) {
            Banners.loadBanner(placementId, adSize, getLoadCallback(mainPlacementId));
        } else {
            Vungle.loadAd(placementId, getLoadCallback(mainPlacementId));
        }
    }

    /**
     * Plays with a default AdConfig. Events come back through the play callback built for
     * mainPlacementId.
     */
    private void playVungleAd(String placementId, String mainPlacementId) {
        AdConfig adConfig = new AdConfig();
        Vungle.playAd(placementId, adConfig, getPlayCallback(mainPlacementId));
    }

    /**
     * The callback is cached per mainPlacementId: a call with another main placement makes a new
     * one that matches ids against that placement's configuration.
     */
    private LoadAdCallback getLoadCallback(String mainPlacementId) {
        // Both conditions must hold. The first call always builds a callback, and switching main
        // placements replaces the cache, so events for the previous main placement are then
        // matched against the new placement's ids.
        if (loadAdCallback != null && mainPlacementId.equals(loadCallbackPlacementId)) {
            return loadAdCallback;
        }
        loadCallbackPlacementId = mainPlacementId;
        loadAdCallback = new LoadAdCallback() {
            @Override
            public void onAdLoad(String id) {
                // One id can match several configured placements. The checks are separate ifs, not
                // else-ifs, so each matching callback fires and eventListener.onAdLoaded may be sent
                // more than once.
                if (id.equals(ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId))) {
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdLoaded();
                    }
                    if (eventListener != null)
                        eventListener.onAdLoaded("vn", null);
                }
                if (id.equals(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId))) {
                    if (rewardedCallback != null) {
                        rewardedCallback.onRewardedVideoAdLoaded();
                    }
                    if (eventListener != null)
                        eventListener.onAdLoaded("vn", null);
                }
                // The banner branch also fetches the loaded view with Banners.getBanner and
                // attaches it to bannerAd. A null result leaves the container empty after
                // onAdLoaded has already been sent.
                if (id.equals(ConfigManager.getInstance().getBannerPlacementId(mainPlacementId))) {

                    if (bannerAd.getBannerCallback() != null) {
                        bannerAd.getBannerCallback().onAdLoaded();
                    }
                    if (eventListener != null)
                        eventListener.onAdLoaded("vn", null);
                    // The banner is wired to the same cached play callback, so its click, close
                    // and view events reach onAdClick, onAdEnd and onAdViewed.
                    VungleBanner vungleBanner = Banners.getBanner(id, adSize, getPlayCallback(mainPlacementId));
                    if (vungleBanner != null)
                        bannerAd.addView(vungleBanner);
                }

            }

            // Load failures are not matched against placement ids, and only eventListener hears
            // them. The kind-specific callbacks get no load-error event.
            @Override
            public void onError(String id, VungleException throwable) {
                // Ad has failed to load
                if (eventListener != null)
                    eventListener.onAdFailed("vn", throwable.getLocalizedMessage());

            }
        };

        return loadAdCallback;
    }

    /**
     * Used by the play callback to reload after an interstitial closes. SDK callbacks may arrive
     * off the main thread, so the reload is posted to the UI thread. It reuses the current
     * interstitialCallback and eventListener fields.
     */
    private void requestInterstitialOnUi(Activity activity, String mainPlacementId) {
        //noinspection ConstantConditions
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadInterstitial(activity, interstitialCallback, eventListener, mainPlacementId);
                }
            });
        } else {
            loadInterstitial(activity, interstitialCallback, eventListener, mainPlacementId);
        }
    }

    /**
     * Cached like the load callback, per mainPlacementId.
     */
    private PlayAdCallback getPlayCallback(String mainPlacementId) {
        if (playAdCallback != null && mainPlacementId.equals(playCallbackPlacementId)) {
            return playAdCallback;
        }
        playCallbackPlacementId = mainPlacementId;
        playAdCallback = new PlayAdCallback() {
            @Override
            public void onAdStart(String id) {
                //          Called when an ad is shown to user
                if (id.equals(ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId))) {

                    // Reads preferences through the activity stored by the last loadAd call.
                    AdPreferences prefs = getConfig(activity);
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdOpened();
                    }

                    // The show count and last show time change only in onAdStart for the interstitial placement.
                    // Rewarded and banner starts do not touch it.
                    prefs.setInterstitialShowCount(prefs.getInterstitialShowCount() + 1);
                    // showInterstitial compares this time with the configured minimum interval to
                    // limit how often interstitials appear.
                    prefs.setLastInterstitialShowTime(TimeUtils.now());
                    if (eventListener != null) eventListener.onAdShown("vn");
                }
                if (id.equals(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId))) {
                    if (rewardedCallback != null) {
                        rewardedCallback.onRewardedVideoAdOpened();
                    }
                    if (eventListener != null) eventListener.onAdShown("vn");
                }
            }

            @Override
            public void onAdEnd(String id) {
                //          Called when you should close or hide the ad
                if (id.equals(ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId))) {
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdClosed();
                        // An interstitial reload happens only when an interstitial callback is
                        // set. The rewarded branch below reloads whether or not its callback is
                        // set.
                        requestInterstitialOnUi(activity, mainPlacementId);
                    }
                }
                if (id.equals(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId))) {
                    if (rewardedCallback != null) {
                        rewardedCallback.onRewardedVideoAdClosed();
                    }
                    // Passes the current rewardedCallback field. loadRewarded stores it again
                    // before checking and loading.
                    requestRewardedOnUi(activity, rewardedCallback, mainPlacementId);
                }
                if (id.equals(ConfigManager.getInstance().getBannerPlacementId(mainPlacementId))) {
                    if (bannerAd.getBannerCallback() != null) {
                        bannerAd.getBannerCallback().onAdClosed();
                    }
                }
            }

            // This three-argument end event is left empty, so completion and CTA clicks are not
            // reported. The reward itself comes through onAdRewarded.
            @Override
            public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                //          Called when ad is closed, containing the Completion status of the video watched,
                //          and whether or not the CTA was clicked.
            }

            // Play errors are reported only for the interstitial and rewarded ids. A banner play
            // error produces no event.
            @Override
            public void onError(String id, VungleException throwable) {
                //          Called when an ad has failed to play


                if (id.equals(ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId))) {
                    if (eventListener != null) {
                        eventListener.onAdFailed("vn", throwable.getLocalizedMessage());
                    }
                }
                if (id.equals(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId))) {
                    if (eventListener != null) {
                        eventListener.onAdFailed("vn", throwable.getLocalizedMessage());
                    }
                }

            }

            // eventListener is told about clicks on any placement. Only the banner placement also
            // calls its banner callback's onAdOpened.
            @Override
            public void onAdClick(String id) {
                //          Called when an ad is clicked
                if (eventListener != null) eventListener.onAdClicked("vn", null);
                if (id.equals(ConfigManager.getInstance().getBannerPlacementId(mainPlacementId))) {
                    if (bannerAd.getBannerCallback() != null) {
                        bannerAd.getBannerCallback().onAdOpened();
                    }
                }
            }

            // Only the rewarded placement id triggers onRewarded. Reward events for other ids are
            // ignored.
            @Override
            public void onAdRewarded(String id) {
                //          Called when a Vungle Incentivized Ad has been viewed.
                if (id.equals(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId))) {
                    if (rewardedCallback != null) {
                        rewardedCallback.onRewarded();
                    }
                }
            }

            @Override
            public void onAdLeftApplication(String id) {
                //          Called when an ad has taken the user out of the application
            }

            @Override
            public void onAdViewed(String id) {
                // onAdStart already reports the interstitial and rewarded placements as shown.
                if (eventListener != null && id.equals(ConfigManager.getInstance().getBannerPlacementId(mainPlacementId)))
                    eventListener.onAdShown("vn");
            }

        };
        return playAdCallback;
    }

    /**
     * Reports "Vungle not Initialized" when the SDK is not ready, and reports a failure that
     * includes the placement id when the placement has nothing playable cached. A play starts only
     * when both checks pass.
     */
    private void playInterstitial(Activity activity, String mainPlacementId) {
        if (Vungle.isInitialized()) {
            if (Vungle.canPlayAd(ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId))) {
                playVungleAd(ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId), mainPlacementId);

            } else {
                if (eventListener != null) eventListener.onAdFailed("vn", "Cannot play" + ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId));
            }
        } else {
            if (eventListener != null) eventListener.onAdFailed("vn", "Vungle not Initialized");
        }
    }

    /**
     * Same thread switch as requestInterstitialOnUi, for reloading a rewarded ad after it ends.
     */
    private void requestRewardedOnUi(Activity activity, RewardedCallback rewardedCallback, String mainPlacementId) {
        //noinspection ConstantConditions
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadRewarded(activity, rewardedCallback, eventListener, mainPlacementId);
                }
            });
        } else {
            loadRewarded(activity, rewardedCallback, eventListener, mainPlacementId);
        }
    }

    /**
     * Loads each flagged placement, either at once when Vungle is already initialized or inside
     * the init success callback. The two blocks have the same order and the same conditions.
     */
    @SuppressWarnings("ConstantConditions")
    private void initVungleAndLoad(String mainPlacementId) {
        //noinspection ConstantConditions
        if (Vungle.isInitialized()) {
            if (interstitialRequested) {
                loadAdByPlacement(ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId), activity, mainPlacementId);
            }
            if (rewardedRequested) {
                loadAdByPlacement(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId), activity, mainPlacementId);
            }
            if (bannerRequested) {
                loadAdByPlacement(ConfigManager.getInstance().getBannerPlacementId(mainPlacementId), activity, mainPlacementId);
            }
        } else {
            // Consent is set before init and follows the AdDebugSettings.optOut debug flag.
            Vungle.Consent consentStatus = AdDebugSettings.optOut ? Vungle.Consent.OPTED_OUT : Vungle.Consent.OPTED_IN;
            //noinspection ConstantConditions
            Vungle.updateConsentStatus(consentStatus, "1.0.0");
            // Set before Vungle.init so that concurrent loadAd calls wait and retry instead of
            // starting another init. Both the success and error callbacks clear it.
            initializing = true;
            //noinspection ConstantConditions
            Vungle.init(ConfigManager.getInstance().getVungleAppId(), activity.getApplicationContext(), new InitCallback() {

                @Override
                public void onSuccess() {
                    initializing = false;
                    // Initialization has succeeded and the SDK is ready to load an ad or play one if there is one already cached
                    if (interstitialRequested) {
                        loadAdByPlacement(ConfigManager.getInstance().getInterstitialPlacementId(mainPlacementId), activity, mainPlacementId);
                    }
                    if (rewardedRequested) {
                        loadAdByPlacement(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId), activity, mainPlacementId);
                    }
                    if (bannerRequested) {
                        loadAdByPlacement(ConfigManager.getInstance().getBannerPlacementId(mainPlacementId), activity, mainPlacementId);
                    }
                }


                // On init failure the requested flags stay set, so the next loadAd tries to
                // initialize again and loads those placements if it succeeds.
                @Override
                public void onError(VungleException throwable) {
                    // Initialization error
                    initializing = false;
                    if (eventListener != null) {
                        eventListener.onAdFailed("vn", throwable.getLocalizedMessage());
                    }
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                    // Callback to notify when an ad's playability state has changed from unplayable to playable.
                }
            });

        }
    }


    /**
     * Mirrors playInterstitial for the rewarded placement, including the same two failure reports.
     * The rewardedCallback argument is not read here, and events go through the rewardedCallback
     * field.
     */
    private void playRewarded(Activity activity, RewardedCallback rewardedCallback, String mainPlacementId) {
        if (Vungle.isInitialized()) {
            if (Vungle.canPlayAd(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId))) {
                playVungleAd(ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId), mainPlacementId);

            } else {
                if (eventListener != null) eventListener.onAdFailed("vn", "Cannot play" + ConfigManager.getInstance().getRewardedPlacementId(mainPlacementId));
            }
        } else {
            if (eventListener != null) eventListener.onAdFailed("vn", "Vungle not Initialized");
        }
    }

    /**
     * Returns false until Vungle is initialized, and after that the SDK's answer for the
     * interstitial id configured under the given main placement.
     */
    Boolean canPlayInterstitial(Activity activity, InterstitialCallback listener, String placementId) {
        if (Vungle.isInitialized()) {
            return Vungle.canPlayAd(ConfigManager.getInstance().getInterstitialPlacementId(placementId));
        }
        return false;
    }

    /**
     * The entry point used by every load method. While another initialization is running, it
     * reposts itself every 200 ms on the calling thread's Looper (the no-argument Handler requires
     * one) until initializing is false.
     */
    public void loadAd(final Activity activity, String mainPlacementId) {
        this.activity = activity;
        if (!initializing) {
            initVungleAndLoad(mainPlacementId);
        } else {
            // Retry once the running initialization has finished
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAd(activity, mainPlacementId);
                }
            }, 200);
        }
    }

    /**
     * bannerAd is stored before the checks, but eventListener is replaced only when the tokens
     * pass, so earlier failure reports go only to the listener passed in here.
     */
    void loadBanner(Activity activity, GarrevoBannerAd garrevoBannerAd, AdEventListener listener, String placementId) {
        bannerAd = garrevoBannerAd;
        // The banner also needs a non-null adSize. The else branch checks the conditions in order:
        // background first, then Garrevo, then size.
        if (!AdAvailability.isAvailable() && ClassUtils.isGarrevoAvailable() && adSize != null) {

            AdPreferences config = getConfig(garrevoBannerAd.getContext());

            if (!config.isAdvertiseEnabled()) {
                if (listener != null) {
                    listener.onAdFailed("vn", "Advertise not enable");
                }
            } else {
                if (config.getAppToken() != null &&
                        !config.getAppToken().isEmpty() &&
                        config.getBannerToken() != null &&
                        !config.getBannerToken().isEmpty()) {

                    // The listener is stored only on this path, so later load and play events for
                    // this banner reach it.
                    eventListener = listener;
                    bannerRequested = true;
                    loadAd(activity, placementId);

                } else {
                    if (listener != null) {
                        listener.onAdFailed("vn", "token not available");
                    }
                }
            }
        } else {
            if (listener != null) {
                listener.onAdFailed("vn",
                        AdAvailability.isAvailable() ?
                                "app in background" :
                                !ClassUtils.isGarrevoAvailable() ?
                                        "Garrevo not available" :
                                        "Banner size not available");
            }
        }
    }

    /**
     * Stores the listener and callback first, even if a later check fails, so they also receive
     * events from any load that is already running.
     */
    void loadInterstitial(Activity activity, InterstitialCallback listener, AdEventListener eventListener, String placementId) {
        this.eventListener = eventListener;
        this.interstitialCallback = listener;
        if (!AdAvailability.isAvailable() && ClassUtils.isGarrevoAvailable()) {
            // Uses the activity stored by an earlier loadAd, not the activity argument, to read
            // preferences.
            AdPreferences config = getConfig(this.activity);
            if (!config.isAdvertiseEnabled()) {
                if (eventListener != null) {
                    eventListener.onAdFailed("vn", "Advertise not enable");
                }
            } else {
                if (config.getAppToken() != null &&
                        !config.getAppToken().isEmpty() &&
                        config.getInterstitialToken() != null &&
                        !config.getInterstitialToken().isEmpty()) {

                    // With the flag set, initVungleAndLoad includes the interstitial placement in
                    // this load and in every later one.
                    interstitialRequested = true;
                    loadAd(activity, placementId);

                } else {
                    if (eventListener != null) {
                        eventListener.onAdFailed("vn", "token not available");
                    }
                }
            }
        } else {
            Logger.log("Interstitial", "isBackground");
            if (eventListener != null) {
                eventListener.onAdFailed("vn", AdAvailability.isAvailable() ? "app in background" : "Garrevo not available");
            }
        }

    }

    /**
     * Stores the rewarded callback and listener, then runs the checks on the UI thread, posting
     * them there when called from another thread.
     */
    void loadRewarded(final Activity activity, final RewardedCallback listener, @Nullable AdEventListener eventListener, String placementId) {

        this.eventListener = eventListener;
        rewardedCallback = listener;
        //noinspection ConstantConditions
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkAndStartRewarded(activity, listener, placementId);
                }
            });
        } else {
            checkAndStartRewarded(activity, listener, placementId);
        }

    }

    /**
     * Reads the banner_size attribute of the GarrevoBannerAd styleable and recycles the TypedArray
     * right after reading. A missing or empty value keeps the current adSize.
     */
    void applyXmlAttributes(AttributeSet attrs, Context context) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GarrevoBannerAd);
        String bannerSize = attributes.getString(R.styleable.GarrevoBannerAd_banner_size);
        attributes.recycle();
        if (bannerSize != null && !bannerSize.equals("")) {
            adSize = parseAdSize(bannerSize);
        }
    }

    /**
     * The rewarded counterpart of canPlayInterstitial, with the same false result before
     * initialization.
     */
    Boolean canPlayRewarded(Activity activity, RewardedCallback listener, String placementId) {
        if (Vungle.isInitialized()) {
            return Vungle.canPlayAd(ConfigManager.getInstance().getRewardedPlacementId(placementId));
        }
        return false;
    }

    /**
     * Limits how often interstitials appear. If an interstitial has been shown before and the time
     * since then is below the configured minimum interval, the call only logs and no listener is
     * told. For example, a last show at 1000, now at 1500 and a minimum of 1000 give 500 < 1000,
     * so it is skipped. A stored time of 0 means none has been shown yet, so showing is allowed.
     */
    void showInterstitial(Activity activity, InterstitialCallback listener, String placementId) {

        // Reads the singleton directly instead of using getConfig, so it depends on preferences
        // already having been initialized by an earlier load.
        AdPreferences config = AdPreferences.getInstance();
        if (config.getLastInterstitialShowTime() != 0 && TimeUtils.now() - config.getLastInterstitialShowTime() < ConfigManager.getInstance().getInterstitialMinInterval()) {
            Logger.log("Interstitial", "limit show");
        } else {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playInterstitial(activity, placementId);
                    }
                });
            } else {
                playInterstitial(activity, placementId);
            }
        }
    }

    /**
     * Rewarded shows have no interval limit. The call only switches to the UI thread and plays.
     */
    void showRewarded(final Activity activity, final RewardedCallback listener, String placementId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playRewarded(activity, listener, placementId);
                }
            });
        } else {
            playRewarded(activity, listener, placementId);
        }
    }
}
