/*
 * Loads one interstitial ad by trying configured ad networks in turn, then shows it through
 * whichever network is current. A constructor calls initLoading, which has loadConfig split the
 * order payload into primary and fallback entries of the form name + separator + token, and then
 * posts a timeout. loadProvider walks the entries, and loadNetwork starts the matching loader.
 * Each failure reports an event and moves to the next entry, adding the fallbacks once the
 * primaries run out. isLoaded and show dispatch on currentProvider, the finished flag and the
 * loader fields, and onRefresh clears them and loads again.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;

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

public class GarrevoInterstitialAd implements RefreshCallback {
    private AdMobAdsManager adMobLoader;
    private VungleAdHandler vungleLoader;
    private AppLovinAdManager appLovinLoader;
    private UnityAdapter unityAdsLoader;
    private ChartboostAdapter chartboostLoader;
    private ChshProvider chshLoader;
    private IronSourceAdapter ironSourceLoader;

    /**
     * Baseline for the "lt" latency value; it is set when loading starts, after each provider
     * failure and on show. Example: set at 1000, the first provider fails at 1400, giving lt 400
     * and a new baseline of 1400; the next one loads at 1700, giving lt 300.
     */
    private long startTime;
    /**
     * Set only on the failure paths: list exhausted, empty list, or timeout. While it is true,
     * isLoaded returns false, show does nothing, and load successes are neither reported nor
     * forwarded, until onRefresh clears it.
     */
    private boolean finished = false;
    /**
     * The entry being tried or shown, as name + separator + token; for example "admob" with token
     * "abc" gives "admobt_n:abc". It is empty before the first load and "fld" after a timeout.
     */
    private String currentProvider = "";
    /**
     * Entries sampled into the first pass, tried in order from index 0; mergeFallbackProviders
     * appends the fallbacks when the failure handler reaches the end.
     */
    private ArrayList<String> primaryProviders = new ArrayList<>();
    private ArrayList<String> fallbackProviders = new ArrayList<>();
    private Activity activity;
    private InterstitialCallback callback;
    // The wrapped listener, which onRefresh hands back after a timeout has cleared callback.
    private InterstitialCallback appCallback;
    /**
     * Bound to the main looper, so the load timeout runs on the main thread whichever thread built
     * this object.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    // Separates the network name from its token in a provider entry.
    private String separator = "t_n:";

    /**
     * Without a listener, callback stays null, so failures, including the timeout, reach no one. A
     * null context leaves the object unregistered with no activity. Loading starts here only when
     * a config is held or test mode is on; otherwise nothing loads until onRefresh.
     */
    public GarrevoInterstitialAd(Activity context) {
        new Handler();
        if (context == null) {
            return;
        }
        activity = context;
        RefreshAds.addRefreshCallback(this);
        if (ConfigHolder.getInstance().getConfig() != null || GarrevoPlus.isTestMode()) {
            initLoading(context);
        }
    }

    /**
     * Wraps the listener so that onAdLoaded is dropped once finished is true, for instance after
     * the timeout has already reported a failure; the other events pass straight through. The
     * wrapper is also kept in appCallback so that onRefresh can restore it.
     */
    public GarrevoInterstitialAd(Activity context, final InterstitialCallback listener) {
        new Handler();
        if (context == null) {
            return;
        }
        activity = context;
        RefreshAds.addRefreshCallback(this);
        if (listener != null) {
            this.callback = appCallback = new InterstitialCallback() {
                @Override
                public void onAdLoaded() {
                    if (listener != null && !finished) {
                        listener.onAdLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad() {
                    if (listener != null) {
                        listener.onAdFailedToLoad();
                    }
                }

                @Override
                public void onAdOpened() {
                    if (listener != null) {
                        listener.onAdOpened();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }
            };
        }

        if (ConfigHolder.getInstance().getConfig() != null || GarrevoPlus.isTestMode()) {
            initLoading(context);
        }
    }

    private String getCurrentProvider() {
        return this.currentProvider;
    }

    /**
     * Precondition: index is within primaryProviders. The listener reads currentProvider instead
     * of providerName, so every result is credited to the entry this call set. Failures raised
     * before a network starts, such as a missing dependency, call onAdFailed synchronously, so a
     * chain of attempts can recurse through this method.
     */
    private void loadProvider(int index) {

        this.currentProvider = primaryProviders.get(index);


        Logger.log("provider", this.currentProvider);
        loadNetwork(activity, this.currentProvider, new AdEventListener() {
            @Override
            public void onAdLoaded(String providerName, @Nullable JSONObject extraData) {
                final String provider = currentProvider;
                // chshLoader.loaded is set on any load success while a chsh loader exists and the
                // request is not finished.
                if (chshLoader != null && !finished) {
                    chshLoader.loaded = true;
                }
                if (!finished) {
                    reportLoadSuccess(provider, extraData);
                }
            }

            @Override
            public void onAdShown(String providerName) {
                // Show and click events are reported even after finished is set.
                final String provider = currentProvider;
                reportShow(provider);
            }

            @Override
            public void onAdClicked(String providerName, @Nullable JSONObject extraData) {
                final String provider = currentProvider;
                reportClick(provider, extraData);
            }

            @Override
            public void onAdFailed(String providerName, String message) {
                final String provider = currentProvider;

                // Example: primaries [A, B], fallbacks [C]. When B fails, index 2 equals the size,
                // the merge makes [A, B, C], and C at index 2 is loaded. When C fails, index is 3
                // and the merge adds nothing, so finished is set and the listener gets
                // onAdFailedToLoad. With no listener the attempts stop without setting finished.
                if (!finished) {
                    reportLoadFailure(provider, message);
                    // Restarting the baseline makes the next provider's "lt" measure only its own
                    // attempt.
                    startTime = TimeUtils.now();
                    int index = primaryProviders.indexOf(provider) + 1;

                    if (primaryProviders.size() == index) {
                        mergeFallbackProviders();
                    }

                    if (primaryProviders.size() != index) {
                        loadProvider(index);
                    } else if (callback != null) {
                        finished = true;
                        callback.onAdFailedToLoad();

                    }
                }
            }


        });
    }

    /**
     * AdPreferences is initialised with the activity before its instance is read. When advertising
     * is disabled, nothing is recorded, loaded or timed. startTime is set before loadConfig, so
     * the first provider's latency counts from here.
     */
    private void initLoading(Activity activity) {
        if (activity == null) {
            return;
        }
        AdPreferences.init(activity);

        if (!AdPreferences.getInstance().isAdvertiseEnabled()) {
            return;
        }
        if (AdPreferences.getInstance() != null) {
            AdPreferences.getInstance().recordRequest();
        }
        startTime = TimeUtils.now();

        // loadConfig may already fail synchronously; the timeout below is posted anyway, and its
        // own check skips the work once finished is set.
        loadConfig();

        // Gives up when no provider has loaded an ad within the configured time. The timeout of an
        // earlier request is dropped first.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check is skipped when an ad already loaded, the request already finished, or
                // the activity is finishing. Clearing callback stops later provider results from
                // reaching the listener until onRefresh hands it back. "fld" matches no network, so
                // isLoaded returns false and show does nothing until onRefresh.
                if (!finished && !isLoaded() && !GarrevoInterstitialAd.this.activity.isFinishing()) {
                    finished = true;

                    if (callback != null) {
                        callback.onAdFailedToLoad();
                        callback = null;
                    }
                    currentProvider = "fld";
                }

            }
        }, ConfigManager.getInstance().getInterstitialTimeout());
    }

    /**
     * Splits the entry into network name and token and starts the loader for that name. Each
     * loader gets both this.callback, the app-facing listener field, which may be null, and the
     * local callback, which drives the failover in loadProvider. "admob", "al" and "vn" need a
     * non-empty token, while "ch", "is", "un" and "chsh" ignore it. Every network except "chsh"
     * first checks that its SDK class is on the classpath.
     */
    private void loadNetwork(Activity activity, final String name, @Nullable final AdEventListener callback) {

        String[] providerData = name.split(separator);
        // An empty array results when name and token are both empty, because split drops trailing
        // empty strings and the lone leading one with them.
        if (providerData.length == 0) {
            if (callback != null) {
                callback.onAdFailed(name, "provider name not found");
            }
            return;
        }

        String providerName = providerData[0];

        switch (providerName) {
            case "admob":
                if (!ClassUtils.isClassAvailable("com.google.android.gms.ads.MobileAds")) {
                    if (callback != null) {
                        callback.onAdFailed(name, "dependency not found");
                    }
                    return;
                }
                // A missing token, as in "admobt_n:", which splits to just ["admob"], fails here,
                // so the next entry is tried.
                if (providerData.length != 2 || providerData[1].isEmpty()) {
                    if (callback != null) {
                        callback.onAdFailed(name, "token name not found");
                    }
                    return;
                }
                adMobLoader = new AdMobAdsManager();
                adMobLoader.loadInterstitial(activity, this.callback, callback, providerData[1]);
                break;
            case "al":
                if (!ClassUtils.isClassAvailable("com.applovin.sdk.AppLovinSdk")) {
                    if (callback != null) {
                        callback.onAdFailed(name, "dependency not found");
                    }
                    return;
                }
                if (providerData.length != 2 || providerData[1].isEmpty()) {
                    if (callback != null) {
                        callback.onAdFailed(name, "token name not found");
                    }
                    return;
                }
                appLovinLoader = new AppLovinAdManager();
                appLovinLoader.requestInterstitial(activity, this.callback, callback, providerData[1]);
                break;
            case "ch":
                // Chartboost also needs the advertising-ID client class.
                if (!(ClassUtils.isClassAvailable("com.chartboost.sdk.Chartboost") && ClassUtils.isClassAvailable("com.google.android.gms.ads.identifier.AdvertisingIdClient"))) {
                    if (callback != null) {
                        callback.onAdFailed(name, "dependency not found");
                    }
                    return;
                }

                chartboostLoader = new ChartboostAdapter();
                chartboostLoader.load(activity, this.callback, callback);
                break;

            case "is":
                if (!ClassUtils.isClassAvailable("com.ironsource.mediationsdk.IronSource")) {
                    if (callback != null) {
                        callback.onAdFailed(name, "dependency not found");
                    }
                    return;
                }
                ironSourceLoader = new IronSourceAdapter();
                ironSourceLoader.load(activity, this.callback, callback);
                break;
            case "un":
                if (!ClassUtils.isClassAvailable("com.unity3d.ads.UnityAds")) {
                    if (callback != null) {
                        callback.onAdFailed(name, "dependency not found");
                    }
                    return;
                }
                unityAdsLoader = new UnityAdapter();
                unityAdsLoader.load(activity, this.callback, callback);
                break;
            case "vn":
                if (!ClassUtils.isClassAvailable("com.vungle.warren.Vungle")) {
                    if (callback != null) {
                        callback.onAdFailed(name, "dependency not found");
                    }
                    return;
                }
                if (providerData.length != 2 || providerData[1].isEmpty()) {
                    if (callback != null) {
                        callback.onAdFailed(name, "token name not found");
                    }
                    return;
                }

                vungleLoader = new VungleAdHandler();
                vungleLoader.loadInterstitial(activity, this.callback, callback, providerData[1]);


                break;
            case "chsh":
                chshLoader = new ChshProvider();
                chshLoader.load(activity, this.callback, callback);
                break;
            // Unknown names, including an empty one, are reported as failures, which moves on to
            // the next entry.
            default:
                callback.onAdFailed(name, "the network name is not available");
                break;
        }
    }

    /**
     * Reports a show event under the bare network name and adds "tkn" only when the entry carries
     * a non-empty token; the other report methods split name and token the same way.
     */
    private void reportShow(String providerName) {
        String[] providerData = providerName.split(separator);

        if (providerData.length != 0) {
            providerName = providerData[0];
        }
        if (providerData.length == 2 && !providerData[1].isEmpty()) {
            EventTracker.getInstance().track(EventTracker.EventNames.Show.getValue(), providerName, "in", EventTracker.getInstance().pair(
                    "tkn", providerData[1]));

        } else {
            EventTracker.getInstance().track(EventTracker.EventNames.Show.getValue(), providerName, "in");

        }


    }

    /**
     * Sends a latency event with "sc" false, the failure message and the time since startTime. It
     * is called before the failure handler resets startTime, so "lt" covers just this attempt.
     */
    private void reportLoadFailure(String providerName, String message) {
        String[] providerData = providerName.split(separator);

        if (providerData.length != 0) {
            providerName = providerData[0];
        }

        if (providerData.length == 2 && !providerData[1].isEmpty()) {
            EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), providerName, "in", EventTracker.getInstance().pair(
                    "lt", (TimeUtils.now() - startTime)),
                    EventTracker.getInstance().pair("sc",
                            false), EventTracker.getInstance().pair("msg", message)
                    , EventTracker.getInstance().pair(
                            "tkn", providerData[1]));
        } else {

            EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), providerName, "in", EventTracker.getInstance().pair(
                    "lt", (TimeUtils.now() - startTime)),
                    EventTracker.getInstance().pair("sc",
                            false), EventTracker.getInstance().pair("msg", message)
            );
        }
    }

    /**
     * A non-null extraData is sent as the event payload and gets "tkn" written into it, so the
     * caller's object is changed. A JSONException on put is printed, and the event still goes out
     * without the token.
     */
    private void reportClick(String providerName, @Nullable JSONObject extraData) {
        String[] providerData = providerName.split(separator);


        if (providerData.length != 0) {
            providerName = providerData[0];
        }
        if (providerData.length == 2 && !providerData[1].isEmpty()) {
            if (extraData == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), providerName, "in", EventTracker.getInstance().pair(
                        "tkn", providerData[1]));
                return;
            }


            try {
                extraData.put("tkn", providerData[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (extraData == null) {
            EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), providerName, "in");
            return;
        }

        EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), providerName, "in", extraData);

    }

    /**
     * Keeps the first occurrence of each entry in its original order; for example [A, B, A]
     * becomes [A, B].
     */
    private static void removeDuplicates(final ArrayList<String> arraylist) {
        LinkedHashSet<String> set = new LinkedHashSet<>(arraylist);
        arraylist.clear();
        arraylist.addAll(set);
    }

    /**
     * Each configured network goes to the primary list when RandomSampler.nextDouble() is at most its
     * "p". When "p" is missing it defaults to 1. Example: p = 0.3 with a sample of 0.5 sends the
     * network to the fallback list. Fallback entries are tried only after every primary entry.
     */
    private void loadConfig() {
        // With an empty payload no provider is tried and no failure is reported here; only the
        // timeout can end the request.
        if (!ConfigManager.getInstance().getOrderPayload().isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(
                        ConfigManager.getInstance().getOrderPayload());

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is cast to a JSON object. A missing name leads to a failure in
                    // loadNetwork, and so does a missing tname for the networks that need a token.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String networkName = jsonObject.optString("name", "");
                    String token = jsonObject.optString("tname", "");
                    double probability = jsonObject.optDouble("p", 1);
                    if (RandomSampler.nextDouble() <= probability) {
                        primaryProviders.add(networkName + separator + token);
                    } else {
                        fallbackProviders.add(networkName + separator + token);
                    }
                }
                // When sampling sends every entry to the fallback list, the fallbacks become the
                // primaries, so a non-empty array always leaves something to try.
                if (primaryProviders.isEmpty()) {
                    mergeFallbackProviders();

                }

                // Reached only for an empty JSON array; finished is set only when a listener
                // exists.
                if (primaryProviders.size() == 0) {
                    if (callback != null) {
                        finished = true;
                        callback.onAdFailedToLoad();
                    }

                } else {
                    removeDuplicates(primaryProviders);
                    loadProvider(0);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a latency event with "sc" true. When extraData is given, "lt", "sc" and, if the entry
     * has one, "tkn" are written into it and it becomes the payload; otherwise the pairs are sent
     * directly.
     */
    private void reportLoadSuccess(String providerName, @Nullable JSONObject extraData) {
        String[] providerData = providerName.split(separator);

        if (providerData.length != 0) {
            providerName = providerData[0];
        }

        if (providerData.length == 2 && !providerData[1].isEmpty()) {
            if (extraData == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), providerName, "in", EventTracker.getInstance().pair(
                        "lt", (TimeUtils.now() - startTime)),
                        EventTracker.getInstance().pair("sc",
                                true),
                        EventTracker.getInstance().pair(
                                "tkn", providerData[1]));
                return;
            }
            try {
                extraData.put("lt", (TimeUtils.now() - startTime));
                extraData.put("sc", true);
                extraData.put("tkn", providerData[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {


            if (extraData == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), providerName, "in", EventTracker.getInstance().pair(
                        "lt", (TimeUtils.now() - startTime)),
                        EventTracker.getInstance().pair("sc",
                                true));
                return;
            }
            try {
                extraData.put("lt", (TimeUtils.now() - startTime));
                extraData.put("sc", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), providerName, "in", extraData);

    }

    /**
     * Fallbacks not yet in the primaries are appended after them and then cleared, so a second call
     * adds nothing. This is how the failover detects that nothing is left to try.
     */
    private void mergeFallbackProviders() {
        if (!fallbackProviders.isEmpty()) {
            // Duplicate fallbacks collapse first.
            removeDuplicates(fallbackProviders);

            for (int i = 0; i < fallbackProviders.size(); i++) {
                String token = fallbackProviders.get(i);
                primaryProviders.add(token);
            }
            // A network listed in both lists keeps its first place, so indexOf stays right.
            removeDuplicates(primaryProviders);
            fallbackProviders.clear();
        }
    }

    /**
     * Asks the loader of the current entry. It returns false when finished, when the name is
     * unknown or "fld", when a token network lacks its token, or when the loader was never created
     * or was dropped by onRefresh. The timeout calls it to decide whether to give up.
     */
    public Boolean isLoaded() {
        if (finished) {
            return false;
        }
        String[] providerData = getCurrentProvider().split(separator);
        if (providerData.length == 0) {
            return false;
        }
        String providerName = providerData[0];
        switch (providerName) {

            case "admob":
                if (providerData.length == 2 && !providerData[1].isEmpty()) {
                    if (adMobLoader != null) {
                        return adMobLoader.isInterstitialLoaded(activity, callback, providerData[1]);
                    }
                }

                break;
            case "al":
                if (providerData.length == 2 && !providerData[1].isEmpty()) {

                    if (appLovinLoader != null) {
                        return appLovinLoader.isInterstitialReady(activity, callback, providerData[1]);
                    }
                }
                break;
            case "ch":
                if (chartboostLoader != null) {
                    return chartboostLoader.isLoaded(activity, callback);
                }
                break;
            case "is":
                if (ironSourceLoader != null) {
                    return ironSourceLoader.isLoaded(activity, callback);
                }
                break;
            case "un":
                if (unityAdsLoader != null) {
                    return unityAdsLoader.isLoaded(activity, callback);
                }
                break;
            case "vn":
                if (providerData.length == 2 && !providerData[1].isEmpty()) {
                    if (vungleLoader != null) {
                        return vungleLoader.canPlayInterstitial(activity, callback, providerData[1]);
                    }
                }
                break;
            case "chsh":
                if (chshLoader != null) {
                    return chshLoader.isLoaded(activity, callback);
                }
                break;

        }
        return false;
    }

    /**
     * Clears per-request state, provider lists and loaders and starts a new load with the same
     * activity.
     */
    @Override
    public void onRefresh() {
        currentProvider = "";
        finished = false;
        // Restores the listener that the timeout cleared; when the object was built without a
        // listener, both are null.
        callback = appCallback;
        primaryProviders.clear();
        fallbackProviders.clear();
        // Dropping the loaders makes isLoaded false and show a no-op until the new load creates
        // one.
        adMobLoader = null;
        chartboostLoader = null;
        unityAdsLoader = null;
        chshLoader = null;
        ironSourceLoader = null;
        vungleLoader = null;
        appLovinLoader = null;
        // Uses the activity kept from construction; if that was null, initLoading returns at once.
        initLoading(activity);

    }

    /**
     * Shows are limited per window. When the window length, getInterstitialLimitWindow, has passed
     * since the window start, the window restarts now with a count of 0. A show is blocked while the
     * count is at least getInterstitialShowLimit inside the window. Example: with a 60 s window and
     * max 3, the 4th show 20 s into the window is blocked.
     */
    public void show() {
        // Once the request has failed or timed out, there is nothing to show.
        if (finished) {
            return;
        }
        AdPreferences adPreferences = AdPreferences.init(activity);
        // With a window start of 0, elapsed equals the current time, so for any window shorter
        // than that the window restarts now.
        long elapsed = TimeUtils.now() - adPreferences.getLimitWindowStart();
        long limitWindow = ConfigManager.getInstance().getInterstitialLimitWindow();

        if (elapsed >= limitWindow) {
            adPreferences.setLimitWindowStart(TimeUtils.now());
            adPreferences.setInterstitialShowCount(0);
            Logger.log("Interstitial", "reset time");
        }
        // The window start is read again, so right after a reset the count tested is 0 and the
        // show goes through unless the limit is 0 or less.
        if (adPreferences.getLimitWindowStart() != 0 && TimeUtils.now() - adPreferences.getLimitWindowStart() < ConfigManager.getInstance().getInterstitialLimitWindow() && adPreferences.getInterstitialShowCount() >= ConfigManager.getInstance().getInterstitialShowLimit()) {
            Logger.log("Interstitial", "limit time");
            return;
        }

        // Restarts the latency baseline at the show.
        startTime = TimeUtils.now();

        // Dispatches to the loader of the current entry the same way isLoaded does. Nothing
        // happens for "fld", an empty entry, a missing token or a missing loader, and this method
        // itself does not change the show count.
        String[] providerData = getCurrentProvider().split(separator);
        if (providerData.length == 0) {
            return;
        }
        String providerName = providerData[0];
        switch (providerName) {

            case "admob":
                if (providerData.length != 2 || providerData[1].isEmpty()) {
                    break;
                }
                if (adMobLoader != null) {
                    adMobLoader.showInterstitial(activity, callback, providerData[1]);
                }

                break;
            case "al":
                if (providerData.length != 2 || providerData[1].isEmpty()) {
                    break;
                }
                if (appLovinLoader != null) {
                    appLovinLoader.tryShowInterstitial(activity, callback, providerData[1]);
                }
                break;
            case "ch":
                if (chartboostLoader != null) {
                    chartboostLoader.show(activity, callback);
                }
                break;
            case "is":
                if (ironSourceLoader != null) {
                    // The ironSource loader is shown with only the listener, without the activity.
                    ironSourceLoader.show(callback);
                }
                break;
            case "un":
                if (unityAdsLoader != null) {
                    unityAdsLoader.show(activity, callback);
                }
                break;
            case "vn":
                if (providerData.length != 2 || providerData[1].isEmpty()) {
                    break;
                }
                if (vungleLoader != null) {
                    vungleLoader.showInterstitial(activity, callback, providerData[1]);
                }
                break;
            case "chsh":
                if (chshLoader != null) {
                    chshLoader.show(activity, callback);
                }
                break;

        }
    }
}
