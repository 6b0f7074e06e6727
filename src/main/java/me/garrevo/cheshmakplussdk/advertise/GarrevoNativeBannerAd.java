/*
 * Loads a native banner ad by sampling server-ordered provider entries into a primary and a
 * fallback list, then trying primary entries one at a time through requestAd, which only knows the
 * "admob" network and hands itself to AdMobAdsManager. Each request's listener moves to the next
 * index on failure and appends the fallback entries when the end is reached. It reports failure
 * once nothing is left. A main-thread timeout posted by startLoading ends the cycle if nothing has
 * loaded by then. The shared flags failed, isLoaded and hasNotified decide whether late callbacks
 * still count, and onRefresh resets them before a new cycle. Latency, failure and click events go
 * to EventTracker with the network name and token split out of each entry.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.GarrevoPlus;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.RandomSampler;
import me.garrevo.cheshmakplussdk.core.RefreshCallback;
import me.garrevo.cheshmakplussdk.core.RefreshAds;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;
import me.garrevo.cheshmakplussdk.eventlib.EventTracker;
import me.garrevo.cheshmakplussdk.eventlib.core.config.ConfigHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a native banner by trying server-configured ad networks one after another until one
 * loads, the list runs out or the load timeout fires; registers itself for refresh on
 * construction.
 */
public class GarrevoNativeBannerAd implements RefreshCallback {
    /**
     * The entry being requested, written as network name, separator, token name; callbacks read it
     * instead of their name argument, and the timeout overwrites it with "fld".
     */
    private String currentProvider = "";
    /**
     * Entries tried in index order; after deduplication each entry appears once, which the indexOf
     * lookup in onAdFailed relies on.
     */
    private ArrayList<String> primaryProviders = new ArrayList<>();
    /**
     * Entries held back by sampling, appended to the primary list only when it runs out.
     */
    private ArrayList<String> fallbackProviders = new ArrayList<>();
    /**
     * Set together with each onAdFailedToLoad call, and always by the timeout; once set, provider
     * failures start no further request and no success event is sent.
     */
    private boolean failed = false;
    /**
     * Set by any onAdLoaded, even after failure, so a late load still stops the timeout from
     * reporting.
     */
    public boolean isLoaded = false;
    /**
     * Limits the success latency event to one per load cycle.
     */
    private boolean hasNotified = false;
    /**
     * Reset at the start and after every failed provider, so each latency event times one attempt:
     * start at 1000, first fails at 1400 giving lt 400, second loads at 1700 giving lt 300.
     */
    long loadStartTime;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private NativeBannerCallback callback;
    // the app's callback, which onRefresh hands back after a timeout has cleared callback
    private NativeBannerCallback appCallback;
    private ViewGroup nativeAdContainer;
    private int nativeLayout;
    private AdMobAdsManager provider;
    // joins the network name and the token name of a provider entry
    private String separator="t_n:";
    /**
     * Stored by the token constructor except in test mode, and cleared by onRefresh.
     */
    public Token token;

    public Activity getActivity() {
        return activity;
    }

    public ViewGroup getNativeAdContainer() {
        return nativeAdContainer;
    }

    public NativeBannerCallback getNativeBannerCallback() {
        return callback;
    }

    public int getNativeLayout() {
        return nativeLayout;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Each constant carries a one-letter value returned by getToken.
     */
    public enum Token{
        A("a"),
        B("b"),
        C("c"),
        D("d"),
        E("e");
        private String value;
        Token(String token) {
            value=token;
        }
        public String getToken() {
            return value;
        }
    }
    /**
     * Registers for refresh before loading; without a config in ConfigHolder nothing loads until
     * onRefresh is called.
     */
    public GarrevoNativeBannerAd(Activity activity, ViewGroup nativeAdContainer, int nativeLayout, NativeBannerCallback callback) {
        this.activity = activity;
        this.callback = appCallback = callback;
        this.nativeAdContainer = nativeAdContainer;
        this.nativeLayout = nativeLayout;
        RefreshAds.addRefreshCallback(this);
        if (ConfigHolder.getInstance().getConfig() != null) {
            startLoading(activity);
        }

    }
    /**
     * Same as the other constructor, but also keeps the token unless test mode is on.
     */
    public GarrevoNativeBannerAd(Activity activity,Token token, ViewGroup nativeAdContainer, int nativeLayout, NativeBannerCallback callback) {
        this.activity = activity;
        this.callback = appCallback = callback;
        this.nativeAdContainer = nativeAdContainer;
        this.nativeLayout = nativeLayout;
        if (!GarrevoPlus.isTestMode())
            this.token=token;
        RefreshAds.addRefreshCallback(this);
        if (ConfigHolder.getInstance().getConfig() != null) {
            startLoading(activity);
        }

    }

    private void loadProviders() {
        // An empty config payload leaves both lists empty and starts no request; only the timeout
        // will then report failure.
        if (!ConfigManager.getInstance().getNativeOrder().isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(ConfigManager.getInstance().getNativeOrder());
                int n = jsonArray.length();
                for (int i = 0; i < n; i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    String name = object.optString("name", "");
                    String tname = object.optString("tname", "");
                    // A missing "p" defaults to 1; with p 0.3, a draw of 0.5 sends the entry to
                    // the fallback list.
                    final double probability = object.optDouble("p", 1);
                    // a provider is tried first with probability "p", otherwise it waits in the fallback list
                    if (RandomSampler.nextDouble() <= probability)
                        primaryProviders.add(name+separator+tname);
                    else
                        fallbackProviders.add(name+separator+tname);
                }
                // If every entry was sampled out, the fallback entries become the whole list, so a
                // non-empty order still tries something.
                if (primaryProviders.isEmpty())
                    moveFallbackToPrimary();
                // Still empty only when the JSON array itself had no elements.
                if (primaryProviders.size() == 0) {
                    if (callback != null) {
                        failed = true;
                        callback.onAdFailedToLoad();
                    }

                } else {
                    // Deduplicated before the first request so indexOf in onAdFailed finds one
                    // position per entry.
                    removeDuplicates(primaryProviders);
                    loadProvider(0);
                }
            } catch (JSONException e) {
                // A malformed order string is only printed; no request starts, and only the
                // timeout can report failure.
                e.printStackTrace();
            }
        }
    }

    private void loadProvider(final int index) {
        currentProvider = primaryProviders.get(index);
        Logger.log("provider",currentProvider);
        // A failure inside requestAd calls the listener synchronously, so the next loadProvider
        // runs within the same call stack.
        requestAd(activity, currentProvider, new AdEventListener() {
            @Override
            public void onAdShown(String name) {
            }

            @Override
            public void onAdFailed(String name, String msg) {

                final String failedProvider = currentProvider;
                // After the timeout or an earlier exhaustion, later failures neither report nor
                // start another request.
                if (failed)
                    return;
                reportLoadFailure(failedProvider, msg);
                loadStartTime = TimeUtils.now();
                // With primary [a, b] and fallback [c], b failing gives nextIndex 2, equal to the
                // size, so c is appended and loadProvider(2) tries it; with no fallback the size
                // stays 2 and failure is reported.
                int nextIndex = primaryProviders.indexOf(failedProvider) + 1;
                if (primaryProviders.size() == nextIndex)
                    moveFallbackToPrimary();
                if (primaryProviders.size() != nextIndex)
                    loadProvider(nextIndex);
                else {
                    if (callback != null) {
                        failed = true;
                        callback.onAdFailedToLoad();

                    }

                }
            }

            @Override
            public void onAdLoaded(String name, @Nullable JSONObject extras) {
                final String loadedProvider = currentProvider;
                // No success event once failure has been reported, and at most one per cycle.
                if (!failed && !hasNotified) {
                    if (!isLoaded) {
                        reportLoaded(loadedProvider, extras);
                        hasNotified = true;
                    }
                }
                isLoaded = true;
            }

            @Override
            public void onAdClicked(String name, @Nullable JSONObject extras) {
                // Clicks are reported whatever the failed or isLoaded state.
                reportClick(currentProvider, extras);

            }
        });

    }

    private void startLoading(Activity activity) {
        // Set before the guards; any early return below posts no timeout and never calls the app
        // callback.
        loadStartTime = TimeUtils.now();
        AdPreferences.init(this.activity);
        if (AdAvailability.isAvailable())
            return;
        if (!ClassUtils.isSupported())
            return;
        if (!AdPreferences.getInstance().isAdvertiseEnabled())
            return;
        if (AdPreferences.getInstance() != null)
            AdPreferences.getInstance().recordRequest();
        // If loadProviders already set failed, the timeout posted below returns without acting.
        loadProviders();

        // give up when nothing has loaded within the configured timeout, dropping the timeout of an
        // earlier cycle
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (failed ||isLoaded)
                    return;

                    failed=true;

                if (callback != null) {
                    callback.onAdFailedToLoad();
                    // Clearing the callback stops later provider failures from calling it again
                    // after the timeout, until onRefresh hands it back.
                    callback = null;
                }
                // A click reported after this is tracked under the name "fld" with no token.
                currentProvider="fld";
            }
        }, ConfigManager.getInstance().getNativeTimeout());
    }

    private void requestAd(Activity activity, String name, @Nullable AdEventListener listener) {


        // "admob" followed by the separator and "main" splits into ["admob", "main"]; the
        // separator has no regex metacharacters, so it matches literally.
        String[] splitName = name.split(separator);
        // split drops trailing empty strings, so an entry with an empty name and an empty token
        // (just the separator, "t_n:") yields no elements and reaches this branch.
        if (splitName.length==0){
            if (listener != null)
                listener.onAdFailed(name,"provider name not found");
            return;
        }
        switch (splitName[0]) {
            case "admob":
                if (!ClassUtils.isClassAvailable("com.google.android.gms.ads.MobileAds")) {
                    if (listener != null)
                        listener.onAdFailed(name,"dependency not found");
                    return;
                }
                // "admob" alone, or followed by the separator and nothing, splits to one element
                // and fails here.
                if (splitName.length!=2||splitName[1].isEmpty()){
                    if (listener != null)
                        listener.onAdFailed(name,"token name not found");
                    return;
                }
                // Replaced on every request, so it holds only the manager for the latest attempt.
                provider = new AdMobAdsManager();
                provider.loadNativeBanner(GarrevoNativeBannerAd.this,listener,splitName[1]);
                break;
            default:
                if (listener != null)
                    listener.onAdFailed(name,"the network name is not available");
                break;
        }
    }
    private void reportLoadFailure(String name, String msg) {
        // Without any element the full entry string stays as the event name; otherwise the network
        // name is used.
        String[] splitName = name.split(separator);

        if (splitName.length!=0) {
            name = splitName[0];
        }

        // The token pair is added only when the entry had a non-empty token; lt counts from the
        // last reset of loadStartTime.
        if (splitName.length==2&&!splitName[1].isEmpty()) {
            EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), name, "nb", EventTracker.getInstance().pair("lt", (TimeUtils.now() - loadStartTime)), EventTracker.getInstance().pair("sc", false), EventTracker.getInstance().pair("msg", msg),EventTracker.getInstance().pair("tkn", splitName[1]));
        }else {
            EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), name, "nb", EventTracker.getInstance().pair("lt", (TimeUtils.now() - loadStartTime)), EventTracker.getInstance().pair("sc", false), EventTracker.getInstance().pair("msg", msg));
        }
    }

    /**
     * When extras are given, the token is written into the caller's object, which becomes the
     * event body.
     */
    private void reportClick(String name, @Nullable JSONObject extras) {
        String[] splitName = name.split(separator);

        if (splitName.length!=0) {
            name = splitName[0];
        }
        if (splitName.length==2&&!splitName[1].isEmpty()) {
            if (extras == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), name, "nb", EventTracker.getInstance().pair("tkn", splitName[1]));
                return;
            }
            else {
                try {
                    // When extras are present, the token is added to them and sent via
                    // track below, instead of being sent as a separate pair.
                    extras.put("tkn",splitName[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else {
            if (extras == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), name, "nb");
                return;
            }
        }
        EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), name, "nb", extras);
    }

    /**
     * Keeps the first occurrence of each entry in order: [a, b, a, c] becomes [a, b, c].
     */
    private static void removeDuplicates(ArrayList<String> arrayList) {
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>(arrayList);
        arrayList.clear();
        arrayList.addAll(linkedHashSet);
    }

    /**
     * Fallback entries not yet in the primary list are appended in their original order, then
     * cleared so a second call adds nothing.
     */
    private void moveFallbackToPrimary() {
        if (!fallbackProviders.isEmpty()) {
            removeDuplicates(fallbackProviders);
            for (int j = 0; j < fallbackProviders.size(); j++) {
                String provider = fallbackProviders.get(j);
                primaryProviders.add(provider);
            }
            // An entry already in the primary list keeps its first place, so indexOf stays right.
            removeDuplicates(primaryProviders);
            fallbackProviders.clear();
        }
    }

    /**
     * With extras, lt, sc and, if present, tkn are written into the caller's object, which is then
     * sent as the event body.
     */
    private void reportLoaded(String name, @Nullable JSONObject extras) {
        String[] splitName = name.split(separator);
        if (splitName.length!=0) {
            name = splitName[0];
        }
        if (splitName.length==2&&!splitName[1].isEmpty()) {
            if (extras == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), name, "nb", EventTracker.getInstance().pair("lt", (TimeUtils.now() - loadStartTime)), EventTracker.getInstance().pair("sc",true),EventTracker.getInstance().pair("tkn", splitName[1]));
                return;
            }
            else {
                try {
                    extras.put("lt", (TimeUtils.now() - loadStartTime));
                    extras.put("sc", true);
                    extras.put("tkn",splitName[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else {
            if (extras == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), name, "nb", EventTracker.getInstance().pair("lt", (TimeUtils.now() - loadStartTime)), EventTracker.getInstance().pair("sc",true));
                return;
            }
            else {
                try {
                    extras.put("lt", (TimeUtils.now() - loadStartTime));
                    extras.put("sc", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), name, "nb", extras);
    }
    /**
     * A refresh resets all per-cycle state, including the token and the provider lists, before
     * loading again; the app's callback is used again even when the timeout cleared it.
     */
    @Override
    public void onRefresh() {
        currentProvider = "";
        callback = appCallback;
        primaryProviders.clear();
        fallbackProviders.clear();
        failed = false;
        isLoaded = false;
        hasNotified = false;
        // Drops the manager from the previous cycle; requestAd creates a new one.
        provider = null;
        token=null;
        startLoading(activity);
    }


}
