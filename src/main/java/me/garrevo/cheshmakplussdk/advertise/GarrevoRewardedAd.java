/*
 * Loads a rewarded video ad by trying ad networks one after another in a remotely configured
 * order, then shows the one that loaded. startLoading checks availability and preferences.
 * loadProviders splits the configured entries into a main list and a pending list by random
 * sampling, and loadProvider walks the main list, moving to the next entry whenever loadNetwork's
 * listener reports a failure. A timer on the main looper ends the round with a failure callback if
 * nothing has loaded in time. The finished flag, currentProvider and the per-network adapter
 * fields are shared by these steps and by isLoaded and show, and onRefresh resets them before a
 * new round.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.GarrevoPlus;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.RandomSampler;
import me.garrevo.cheshmakplussdk.core.RefreshAds;
import me.garrevo.cheshmakplussdk.core.RefreshCallback;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;
import me.garrevo.cheshmakplussdk.eventlib.EventTracker;
import me.garrevo.cheshmakplussdk.eventlib.core.config.ConfigHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the two-argument constructor registers an instance for refresh.
 */
public class GarrevoRewardedAd implements RefreshCallback {

    /**
     * Each adapter field holds the adapter created the last time its network was tried, and stays
     * null if that network was never tried this round.
     */
    private AppLovinAdManager applovinAd;
    private AdMobAdsManager admobAd;
    private VungleAdHandler vungleAd;
    private UnityAdapter unityAd;
    private ChartboostAdapter chartboostAd;
    private IronSourceAdapter ironSourceAd;
    /**
     * The wrapped listener handed to adapters; null when built without a callback, and cleared by
     * the timeout.
     */
    private RewardedCallback callback;
    // The wrapped listener, which onRefresh hands back after a timeout has cleared callback.
    private RewardedCallback appCallback;
    private Activity activity;
    /**
     * Start of the current latency measurement, reset when loading starts, after each failed
     * network and when show is called.
     */
    private long requestTime;
    /**
     * Set once the round has ended by final failure or timeout; afterwards failover stops and load
     * results are neither reported nor forwarded.
     */
    private boolean finished = false;
    /**
     * The order entry being tried or shown: "" before any attempt, "fld" after a timeout.
     */
    private String currentProvider = "";
    /**
     * Entries that won the sampling, tried in list order.
     */
    private ArrayList<String> providers = new ArrayList<>();
    /**
     * Entries that lost the sampling, appended to providers only once providers is exhausted.
     */
    private ArrayList<String> pendingProviders = new ArrayList<>();
    /**
     * Bound to the main looper, so the timeout runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler handler = new Handler();
    // separates the network name from its token, e.g. "admob" + tokenSeparator + token
    private String tokenSeparator = "t_n:";

    /**
     * Builds without a listener, so failures are not reported to the app and no refresh
     * registration happens. A null activity leaves the object idle.
     */
    public GarrevoRewardedAd(Activity activity) {
        if (activity == null)
            return;
        this.activity = activity;
        // Loading starts only when a configuration is already held or test mode is on.
        if (ConfigHolder.getInstance().getConfig() != null || GarrevoPlus.isTestMode()) {
            startLoading(activity);
        }
    }

    public GarrevoRewardedAd(Activity context, RewardedCallback callback) {
        // Registration happens before the null checks, so an instance with a null context is still
        // registered.
        RefreshAds.addRefreshCallback(this);
        if (callback != null) {
            // The wrapper keeps the raw listener and forwards every event to it, so adapters only
            // ever see the wrapper.
            this.callback = appCallback = new RewardedCallback() {
                @Override
                public void onRewardedVideoAdOpened() {
                    if (callback != null) callback.onRewardedVideoAdOpened();
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    if (callback != null) callback.onRewardedVideoAdClosed();
                }

                @Override
                public void onRewarded() {
                    if (callback != null) callback.onRewarded();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad() {
                    if (callback != null) callback.onRewardedVideoAdFailedToLoad();
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    // A load that arrives after a timeout has set finished is dropped. The adapter
                    // still holds this wrapper even after the field has been cleared.
                    if (callback != null && !finished) callback.onRewardedVideoAdLoaded();
                }
            };
        }
        if (context == null) return;
        activity = context;
        if (ConfigHolder.getInstance().getConfig() != null || GarrevoPlus.isTestMode()) {
            startLoading(context);
        }
    }

    private String getCurrentProvider() {
        return currentProvider;
    }

    private void loadProvider(final int index) {
        // Set before loading so that listener events, isLoaded and show all refer to this entry.
        currentProvider = providers.get(index);
        Logger.log("provider", currentProvider);

        loadNetwork(activity, currentProvider, new AdEventListener() {
            @Override
            public void onAdShown(String provider) {
                // Events are attributed to the entry that is current when they arrive, not to the
                // provider argument.
                String current = getCurrentProvider();
                reportShow(current);
            }

            @Override
            public void onAdFailed(String provider, String message) {
                String current = getCurrentProvider();
                // After the round has ended, late failures are neither reported nor allowed to
                // restart failover.
                if (!finished) {
                    reportLoadFailure(current, message);
                    // Restarted so the next entry's latency is measured from its own request.
                    requestTime = TimeUtils.now();
                    // Example: with providers [A, B] and pending [C], a failure of B gives
                    // nextIndex 2, which equals the size. C is then appended and loaded at index
                    // 2.
                    int nextIndex = providers.indexOf(current) + 1;
                    if (providers.size() == nextIndex) {
                        movePendingProviders();
                    }
                    if (providers.size() != nextIndex)
                        loadProvider(nextIndex);
                    else if (callback != null) {
                        finished = true;
                        callback.onRewardedVideoAdFailedToLoad();
                    }
                }
            }

            @Override
            public void onAdLoaded(String provider, @Nullable JSONObject data) {
                String current = getCurrentProvider();
                // Loads that come after the timeout or final failure are not reported.
                if (!finished) {
                    reportLoadSuccess(current, data);
                }
            }

            @Override
            public void onAdClicked(String provider, @Nullable JSONObject data) {
                String current = getCurrentProvider();
                reportClick(current, data);
            }

        });
    }

    private void startLoading(Activity activity) {
        // Preferences are initialised before getInstance is used below.
        AdPreferences.init(activity);

        // Requests are made only when AdAvailability reports false and ClassUtils reports support.
        // The isAdvertiseEnabled() check comes before the count is increased, so a refused request is not
        // counted.
        if (!AdAvailability.isAvailable() && ClassUtils.isSupported()) {
            if (!AdPreferences.getInstance().isAdvertiseEnabled()) {
                return;
            }
            if (AdPreferences.getInstance() != null) {
                AdPreferences.getInstance().recordRequest();
            }
            // Latency of the first entry is measured from here.
            requestTime = TimeUtils.now();

            ConfigManager.getInstance().getInterstitialGroupId();

            // Network failures reported synchronously run the whole failover inside this call,
            // before the timer is posted. A round that ends that way has already set finished, so
            // the timer does nothing.
            loadProviders();
            // give up when nothing has loaded before the configured timeout, dropping the timeout
            // of an earlier round
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: if currentProvider is "" because the order was empty or malformed,
                    // isLoaded returns false and the timer reports the failure.
                    if (!finished && !isLoaded() && !GarrevoRewardedAd.this.activity.isFinishing()) {
                        finished = true;
                        if (callback != null) {
                            callback.onRewardedVideoAdFailedToLoad();
                            // Clearing the callback keeps this round's later events from the app
                            // until onRefresh hands it back.
                            callback = null;
                        }
                        // "fld" matches no case in isLoaded or show, so afterwards the ad reports
                        // not loaded and show does nothing.
                        currentProvider = "fld";
                    }
                }
            }, ConfigManager.getInstance().getRewardTimeout());
        }
    }

    /**
     * Dispatches on the network code before the separator. Each branch checks that the network's
     * SDK class is present, creates a fresh adapter and passes it the current callback and the
     * listener. un, is and ch ignore the token; al, admob and vn need a non-empty one.
     */
    private void loadNetwork(Activity context, final String providerName, @Nullable AdEventListener eventListener) {
        // split drops trailing empty strings. For example, "admob" + tokenSeparator + "" gives
        // ["admob"], which is length 1 and leads to "token name not found". An empty array results
        // only when the name holds nothing but separators.
        String[] tokens = providerName.split(tokenSeparator);
        if (tokens.length == 0) {
            if (eventListener != null)
                eventListener.onAdFailed(providerName, "provider name not found");
            return;
        }

        // Example: "un" + tokenSeparator + "" splits to ["un"] and takes the un branch without a
        // token.
        switch (tokens[0]) {
            case "un":
                if (ClassUtils.isClassAvailable("com.unity3d.ads.UnityAds")) {
                    unityAd = new UnityAdapter();
                    unityAd.loadRewarded(context, callback, eventListener);
                } else {
                    if (eventListener != null)
                        eventListener.onAdFailed(providerName, "dependency not found");
                }
                break;
            case "is":
                if (ClassUtils.isClassAvailable("com.ironsource.mediationsdk.IronSource")) {
                    ironSourceAd = new IronSourceAdapter();
                    ironSourceAd.loadRewarded(context, callback, eventListener);
                } else {
                    if (eventListener != null)
                        eventListener.onAdFailed(providerName, "dependency not found");
                }
                break;
            case "ch":
                // Chartboost also needs the advertising ID client class to be present.
                if (ClassUtils.isClassAvailable("com.chartboost.sdk.Chartboost")
                        && ClassUtils.isClassAvailable("com.google.android.gms.ads.identifier.AdvertisingIdClient")) {
                    chartboostAd = new ChartboostAdapter();
                    chartboostAd.loadRewarded(context, callback, eventListener);
                } else {
                    if (eventListener != null)
                        eventListener.onAdFailed(providerName, "dependency not found");
                }
                break;
            case "al":
                if (ClassUtils.isClassAvailable("com.applovin.sdk.AppLovinSdk")) {
                    // Without a non-empty token the entry fails, and the listener moves on to the
                    // next one.
                    if (tokens.length == 2 && !tokens[1].isEmpty()) {
                        applovinAd = new AppLovinAdManager();
                        applovinAd.requestRewarded(context, callback, eventListener, tokens[1]);
                    } else if (eventListener != null) {
                        eventListener.onAdFailed(providerName, "token name not found");
                    }
                } else {
                    if (eventListener != null)
                        eventListener.onAdFailed(providerName, "dependency not found");
                }
                break;
            case "admob":
                if (ClassUtils.isClassAvailable("com.google.android.gms.ads.MobileAds")) {
                    if (tokens.length == 2 && !tokens[1].isEmpty()) {
                        admobAd = new AdMobAdsManager();
                        admobAd.loadRewarded(context, callback, eventListener, tokens[1]);
                    } else if (eventListener != null) {
                        eventListener.onAdFailed(providerName, "token name not found");
                    }
                } else {
                    if (eventListener != null)
                        eventListener.onAdFailed(providerName, "dependency not found");
                }
                break;
            case "vn":
                if (ClassUtils.isClassAvailable("com.vungle.warren.Vungle")) {
                    if (tokens.length == 2 && !tokens[1].isEmpty()) {
                        vungleAd = new VungleAdHandler();
                        vungleAd.loadRewarded(context, callback, eventListener, tokens[1]);
                    } else if (eventListener != null) {
                        eventListener.onAdFailed(providerName, "token name not found");
                    }
                } else {
                    if (eventListener != null)
                        eventListener.onAdFailed(providerName, "dependency not found");
                }
                break;
            default:
                eventListener.onAdFailed(providerName, "the network name is not available");
                break;
        }
    }

    /**
     * Reports a Show event under the network code with type "rw", adding the token as "tkn" only
     * when the entry carries a non-empty one.
     */
    private void reportShow(String current) {
        String providerTkn = current;
        String[] tokens = providerTkn.split(tokenSeparator);
        // If the entry splits to nothing, the whole string is used as the network name.
        if (tokens.length != 0) {
            providerTkn = tokens[0];
        }

        EventTracker tracker = EventTracker.getInstance();
        if (tokens.length == 2 && !tokens[1].isEmpty()) {
            tracker.track(EventTracker.EventNames.Show.getValue(), providerTkn, "rw", tracker.pair("tkn", tokens[1]));
        } else
            tracker.track(EventTracker.EventNames.Show.getValue(), providerTkn, "rw");
    }

    /**
     * Reports a latency event with sc false, the elapsed time since requestTime as "lt", and the
     * failure message.
     */
    private void reportLoadFailure(String current, String msg) {
        String providerTkn = current;
        String[] tokens = providerTkn.split(tokenSeparator);
        if (tokens.length != 0) {
            providerTkn = tokens[0];
        }

        EventTracker tracker = EventTracker.getInstance();
        if (tokens.length == 2 && !tokens[1].isEmpty()) {
            tracker.track(EventTracker.EventNames.latency.getValue(), providerTkn, "rw",
                    tracker.pair("lt", TimeUtils.now() - requestTime),
                    tracker.pair("sc", false),
                    tracker.pair("msg", msg),
                    tracker.pair("tkn", tokens[1]));
        } else
            tracker.track(EventTracker.EventNames.latency.getValue(), providerTkn, "rw",
                    tracker.pair("lt", TimeUtils.now() - requestTime),
                    tracker.pair("sc", false),
                    tracker.pair("msg", msg));
    }

    /**
     * With data, the latency fields are written into that same object, which is then sent as the
     * event body; a JSONException is only printed and the event still goes out. Without data, the
     * fields are sent as pairs.
     */
    private void reportLoadSuccess(String current, @Nullable JSONObject data) {
        String providerTkn = current;
        String[] tokens = providerTkn.split(tokenSeparator);
        if (tokens.length != 0) {
            providerTkn = tokens[0];
        }

        EventTracker tracker = EventTracker.getInstance();
        if (tokens.length == 2 && !tokens[1].isEmpty()) {
            if (data == null) {
                tracker.track(EventTracker.EventNames.latency.getValue(), providerTkn, "rw",
                        tracker.pair("lt", TimeUtils.now() - requestTime),
                        tracker.pair("sc", true),
                        tracker.pair("tkn", tokens[1]));
                return;
            } else {
                try {
                    data.put("lt", TimeUtils.now() - requestTime);
                    data.put("sc", true);
                    data.put("tkn", tokens[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (data == null) {
                tracker.track(EventTracker.EventNames.latency.getValue(), providerTkn, "rw",
                        tracker.pair("lt", TimeUtils.now() - requestTime),
                        tracker.pair("sc", true));
                return;
            } else {
                try {
                    data.put("lt", TimeUtils.now() - requestTime);
                    data.put("sc", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        tracker.track(EventTracker.EventNames.latency.getValue(), providerTkn, "rw", data);
    }

    /**
     * Reports a Click event. Network data, when given, is sent as the body, with the token added
     * if there is one.
     */
    private void reportClick(String current, @Nullable JSONObject data) {
        String providerTkn = current;
        String[] tokens = providerTkn.split(tokenSeparator);
        if (tokens.length != 0) {
            providerTkn = tokens[0];
        }

        EventTracker tracker = EventTracker.getInstance();
        if (tokens.length == 2 && !tokens[1].isEmpty()) {
            if (data == null) {
                tracker.track(EventTracker.EventNames.Click.getValue(), providerTkn, "rw",
                        tracker.pair("tkn", tokens[1]));
                return;
            } else {
                try {
                    data.put("tkn", tokens[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a token, any data given is sent unchanged.
            if (data == null) {
                tracker.track(EventTracker.EventNames.Click.getValue(), providerTkn, "rw");
                return;
            }
        }
        tracker.track(EventTracker.EventNames.Click.getValue(), providerTkn, "rw", data);
    }

    /**
     * Appends the pending entries not yet in the order, without duplicates, to the end of the order
     * and empties the pending list, so they are tried at most once per round.
     */
    private void movePendingProviders() {
        if (!pendingProviders.isEmpty()) {
            removeDuplicates(pendingProviders);
            for (int i = 0; i < pendingProviders.size(); i++) {
                String item = pendingProviders.get(i);
                providers.add(item);
            }
            // an entry already in the order keeps its first place, so indexOf stays right
            removeDuplicates(providers);
            pendingProviders.clear();
        }
    }

    /**
     * Keeps the first occurrence of each value in its original order, for example [a, b, a]
     * becomes [a, b].
     */
    private static void removeDuplicates(ArrayList<String> list) {
        LinkedHashSet<String> set = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * Each order entry is an object with "name", "tname" and optional "p", stored as name +
     * separator + token.
     */
    private void loadProviders() {
        if (!ConfigManager.getInstance().getRewardOrder().isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(ConfigManager.getInstance().getRewardOrder());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    String provider = object.optString("name", "");
                    String token = object.optString("tname", "");
                    // A missing p defaults to 1.0.
                    double percent = object.optDouble("p", 1.0);
                    // Example: with p 0.3, a draw of 0.5 sends the entry to pending, and a draw of
                    // 0.2 to the main list.
                    if (RandomSampler.nextDouble() <= percent) {
                        providers.add(provider + tokenSeparator + token);
                    } else {
                        pendingProviders.add(provider + tokenSeparator + token);
                    }
                }
                // When every entry lost the sampling, the pending entries become the main list, so
                // configured entries are still tried.
                if (providers.isEmpty()) {
                    movePendingProviders();
                }
                // An empty array ends the round at once, but only when a callback exists.
                if (providers.size() == 0) {
                    if (callback != null) {
                        finished = true;
                        callback.onRewardedVideoAdFailedToLoad();
                    }
                } else {
                    // Duplicates are removed before starting, so indexOf in the failure handler
                    // finds each entry once.
                    removeDuplicates(providers);
                    int index = 0;
                    loadProvider(index);
                }
            } catch (JSONException e) {
                // On malformed JSON nothing is loaded and currentProvider stays "", so the timeout
                // later reports the failure.
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks only the adapter of the current entry. "", "fld", an unknown code, a missing token, or
     * an adapter not yet created all give false.
     */
    public Boolean isLoaded() {
        String providerTkn = getCurrentProvider();
        String[] tokens = providerTkn.split(tokenSeparator);
        if (tokens.length == 0) {
            return false;
        }

        String tkn = tokens[0];

        switch (tkn) {
            case "un":
                if (unityAd != null) {
                    return unityAd.isRewardedLoaded(activity, callback);
                }
                break;
            case "is":
                if (ironSourceAd != null) {
                    return ironSourceAd.isRewardedLoaded(activity, callback);
                }
                break;
            case "ch":
                if (chartboostAd != null) {
                    return chartboostAd.isRewardedLoaded(activity, callback);
                }
                break;
            case "al":
                if (tokens.length == 2 && !tokens[1].isEmpty()) {
                    if (applovinAd != null) {
                        return applovinAd.isRewardedReady(activity, callback, tokens[1]);
                    }
                }
                break;
            case "admob":
                if (tokens.length == 2 && !tokens[1].isEmpty()) {
                    if (admobAd != null) {
                        return admobAd.isRewardedLoaded(activity, callback, tokens[1]);
                    }
                }
                break;
            case "vn":
                if (tokens.length == 2 && !tokens[1].isEmpty()) {
                    if (vungleAd != null) {
                        return vungleAd.canPlayRewarded(activity, callback, tokens[1]);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Clears the current network, the provider lists and the created adapters, then runs the whole
     * loading flow again on the stored activity.
     */
    @Override
    public void onRefresh() {
        currentProvider = "";
        finished = false;
        // Restoring appCallback undoes the clearing done by the timeout. It stays null for
        // instances built without a listener.
        callback = appCallback;
        providers.clear();
        pendingProviders.clear();
        // Dropping the adapters keeps isLoaded and show from using an ad from the previous round.
        admobAd = null;
        chartboostAd = null;
        unityAd = null;
        ironSourceAd = null;
        vungleAd = null;
        applovinAd = null;
        startLoading(activity);
    }

    /**
     * Shows through the adapter of the current entry and does nothing if that adapter was never
     * created or the entry is "" or "fld".
     */
    public void show() {
        // Reset so that events reported after showing measure from the show call.
        requestTime = TimeUtils.now();
        String providerTkn = currentProvider;
        String[] tokens = providerTkn.split(tokenSeparator);
        if (tokens.length == 0) {
            return;
        }

        String tkn = tokens[0];

        switch (tkn) {
            case "un":
                if (unityAd != null) {
                    unityAd.showRewarded(activity, callback);
                }
                break;
            case "is":
                if (ironSourceAd != null) {
                    ironSourceAd.showRewarded(activity, callback);
                }
                break;
            case "ch":
                if (chartboostAd != null) {
                    chartboostAd.showRewarded(activity, callback);
                }
                break;
            case "al":
                if (tokens.length == 2 && !tokens[1].isEmpty()) {
                    if (applovinAd != null) {
                        applovinAd.tryShowRewarded(activity, callback, tokens[1]);
                    }
                }
                break;
            case "admob":
                if (tokens.length == 2 && !tokens[1].isEmpty()) {
                    if (admobAd != null) {
                        admobAd.showRewarded(activity, callback, tokens[1]);
                    }
                }
                break;
            case "vn":
                if (tokens.length == 2 && !tokens[1].isEmpty()) {
                    if (vungleAd != null) {
                        vungleAd.showRewarded(activity, callback, tokens[1]);
                    }
                }
                break;
        }
    }
}
