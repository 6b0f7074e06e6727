/*
 * A LinearLayout that, when built, reads an ordered JSON list of ad networks from ConfigManager,
 * tries them one at a time until one loads, and sends latency and click events to EventTracker.
 * Each entry is stored as name + "t_n:" + token and split back apart to load it and to report it.
 * A failure from the listener moves on to the next index in providers. When providers runs out,
 * the sampled-out pendingProviders are appended and the chain goes on. The failed, isLoaded and
 * loadHandled flags are shared by the listener and the timeout runnable so that each outcome is
 * reported once.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.RandomSampler;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;
import me.garrevo.cheshmakplussdk.eventlib.EventTracker;

public class GarrevoMrecAd extends LinearLayout {

    /**
     * Filled in on first use by getActivity and reused after that.
     */
    private Activity activity;
    /**
     * The entry being tried, in name + separator + token form; the listener reports against this
     * field, not against its provider argument.
     */
    private String selectedProvider = "";
    /**
     * Tried in index order. It is deduplicated before loading, so indexOf on the current entry
     * gives its position.
     */
    private ArrayList<String> providers = new ArrayList<>();
    /**
     * Entries that lost the sampling in loadProviderList; they are tried only after every entry in
     * providers has failed.
     */
    private ArrayList<String> pendingProviders = new ArrayList<>();
    /**
     * Once true, later failures and loads no longer report, and the timeout does nothing.
     */
    private boolean failed = false;
    /**
     * Set by every onAdLoaded, even one that arrives after failure, so the timeout will not fire
     * afterwards.
     */
    public boolean isLoaded = false;
    private boolean loadHandled = false;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * For example, "admob" + "t_n:" + "abc" gives "admobt_n:abc", which splits into ["admob",
     * "abc"]. With an empty token, "admobt_n:" splits into just ["admob"], because trailing empty
     * strings are dropped.
     */
    private String providerSeparator = "t_n:";
    /**
     * Reset after each failure, so each attempt's latency is measured from the end of the one
     * before.
     */
    long startTime;
    private AdMobAdsManager adLoader;
    private MrecCallback callback;

    /**
     * All three constructors hand over to init, which starts loading right away.
     */
    public GarrevoMrecAd(Context context) {
        super(context);
        init(null);
    }

    public GarrevoMrecAd(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GarrevoMrecAd(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void applyLayoutParams() {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        params.gravity = Gravity.CENTER;
        params.setMargins(0, 0, 0, 0);

        setLayoutParams(params);

        // keep the LinearLayout itself centred
        setGravity(Gravity.CENTER);
    }

    /**
     * Loads providers[providerId]. Networks that fail before an ad request call onAdFailed
     * synchronously, which recurses into the next index, so the depth is bounded by the list size.
     */
    private void loadProvider(int providerId, AttributeSet attrs) {
        selectedProvider = providers.get(providerId);
        Logger.log("provider",selectedProvider);
        loadProviderNetwork(getActivity(), selectedProvider, new AdEventListener() {

            @Override
            public void onAdShown(String provider) {

            }

            @Override
            public void onAdFailed(String provider, String message) {
                if (!failed) {
                    reportLoadFailed(selectedProvider, message);
                    startTime = TimeUtils.now();
                    removeAllViews();
                    // Example: with providers [a, b] and b failing, nextId is 2, which equals the
                    // size, so pending entries are appended; if that adds c, the size becomes 3
                    // and index 2 is loaded.
                    int nextId = providers.indexOf(selectedProvider) + 1;
                    if (providers.size() == nextId) {
                        movePendingProviders();
                    }
                    // The size is compared again because movePendingProviders may have grown the
                    // list.
                    if (providers.size() != nextId)
                        loadProvider(nextId, attrs);
                    else if (callback != null) {
                        failed = true;
                        callback.onAdFailedToLoad();
                    }
                }

            }

            @Override
            public void onAdLoaded(String provider, @Nullable JSONObject extra) {
                // loadHandled keeps a repeated onAdLoaded from reporting twice; a load after the
                // timeout is not reported.
                if (!failed && !loadHandled) {
                    if (!isLoaded) {
                        reportLoaded(selectedProvider, extra);
                        loadHandled = true;
                    }
                }
                isLoaded = true;
            }

            @Override
            public void onAdClicked(String provider, @Nullable JSONObject extra) {
                // Clicks are reported whatever the failed state is.
                reportClick(selectedProvider, extra);

            }
        }, attrs);
    }

    /**
     * Only "admob" is recognised. It needs the Google Mobile Ads class on the classpath and a
     * non-empty token, and any other case fails through the listener.
     */
    private void loadProviderNetwork(Activity activity, String providerName, @Nullable AdEventListener listener, AttributeSet attrs) {

        String[] providerNames = providerName.split(providerSeparator);
        // This happens when the entry is made only of the separator, as with an empty name and an
        // empty token: "t_n:".split gives an empty array.
        if (providerNames.length == 0) {
            if (listener != null)
                listener.onAdFailed(providerName, "provider name not found");
            return;
        }
        switch (providerNames[0]) {
            case "admob":
                if (!ClassUtils.isClassAvailable("com.google.android.gms.ads.MobileAds")) {
                    if (listener != null)
                        listener.onAdFailed(providerName, "dependency not found");
                    return;
                }
                if (providerNames.length != 2
                        || providerNames[1].isEmpty()) {
                    if (listener != null)
                        listener.onAdFailed(providerName, "token name not found");
                    return;
                }
                // A fresh manager is created for each attempt, replacing the previous one.
                adLoader = new AdMobAdsManager();
                adLoader.loadBanner(this, listener, activity, providerNames[1]);
                break;
            default:
                if (listener != null)
                    listener.onAdFailed(providerName, "the network name is not available");
        }
    }

    /**
     * AdPreferences must be initialised before getInstance is used. If advertising is disabled,
     * init returns before the timeout is scheduled.
     */
    private void init(AttributeSet attrs) {
        startTime = TimeUtils.now();
        AdPreferences.init(getContext());
        // Loading goes ahead only when AdAvailability.isAvailable() is false and
        // ClassUtils.isSupported() is true.
        if (!AdAvailability.isAvailable() && ClassUtils.isSupported()) {
            if (!AdPreferences.getInstance().isAdvertiseEnabled())
                return;
            if (AdPreferences.getInstance() != null)
                AdPreferences.getInstance().recordRequest();
            loadProviderList(attrs);
            applyLayoutParams();
            // Expiry guard: if nothing has loaded by getMrecTimeout(), the view gives up, so
            // onAdFailedToLoad is called at most once from here.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!failed) {
                        if (!isLoaded) {
                            failed = true;
                            if (callback != null) {
                                callback.onAdFailedToLoad();
                                // The callback is cleared so a later onAdFailed reaching the end
                                // of the chain cannot notify it a second time.
                                callback = null;
                            }
                            removeAllViews();
                            selectedProvider = "fld";
                        }

                    }
                }
            }, ConfigManager.getInstance().getMrecTimeout());

        }
    }

    /**
     * Sends a latency event with sc=false under the network name. The tkn pair is added only when
     * the entry split into exactly two parts with a non-empty token.
     */
    private void reportLoadFailed(String provider, String errorMsg) {
        String[] providerNames = provider.split(providerSeparator);
        // For an empty split, the full string is kept as the provider.
        if (providerNames.length != 0) provider = providerNames[0];

        if (providerNames.length != 2
                || providerNames[1].isEmpty()) {
            EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), provider, "mr",
                    EventTracker.getInstance().pair("lt", TimeUtils.now() - startTime),
                    EventTracker.getInstance().pair("sc", false),
                    EventTracker.getInstance().pair("msg", errorMsg)
            );
            return;
        }
        EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), provider, "mr",
                EventTracker.getInstance().pair("lt", TimeUtils.now() - startTime),
                EventTracker.getInstance().pair("sc", false),
                EventTracker.getInstance().pair("msg", errorMsg),
                EventTracker.getInstance().pair("tkn", providerNames[1])
        );
    }
    /**
     * With a token and an extra, the token is written into the caller's extra object before it is
     * sent. With no token and an extra, control falls through to the final track call.
     */
    private void reportClick(String provider, @Nullable JSONObject extra) {
        String[] providerNames = provider.split(providerSeparator);
        if (providerNames.length != 0) provider = providerNames[0];
        if (providerNames.length != 2
                || providerNames[1].isEmpty()) {
            if (extra == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), provider, "mr");
                return;
            }
        } else {
            if (extra == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), provider, "mr",
                        EventTracker.getInstance().pair("tkn", providerNames[1])
                );
                return;
            }
            try {
                extra.put("tkn", providerNames[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        EventTracker.getInstance().track(EventTracker.EventNames.Click.getValue(), provider, "mr", extra);
    }
    /**
     * LinkedHashSet keeps the first occurrence in its place, so [a, b, a] becomes [a, b].
     */
    private static void removeDuplicates(ArrayList<String> list) {
        Set<String> set = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * Pending entries are deduplicated among themselves and then appended after the current
     * providers.
     */
    private void movePendingProviders() {
        if (!pendingProviders.isEmpty()) {
            removeDuplicates(pendingProviders);
            for (int i = 0; i < pendingProviders.size(); i++) {
                String providerToAdd = pendingProviders.get(i);
                providers.add(providerToAdd);
            }
            // An entry already in providers keeps its first place, so indexOf stays right.
            removeDuplicates(providers);
            pendingProviders.clear();
        }
    }
    /**
     * Each payload item goes to providers when RandomSampler.nextDouble() <= p (p defaults to
     * 1.0). Otherwise it goes to pendingProviders, which is tried only after the sampled ones. A
     * non-object item throws a ClassCastException, which this catch does not handle.
     */
    private void loadProviderList(AttributeSet attrs) {
        // With an empty order string nothing loads, but init still schedules the timeout.
        if (!ConfigManager.getInstance().getMrecOrder().isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(ConfigManager.getInstance().getMrecOrder());
                JSONObject json;
                for (int i = 0; i < jsonArray.length(); i++) {
                    json = (JSONObject) jsonArray.get(i);
                    String name = json.optString("name", "");
                    String tname = json.optString("tname", "");
                    double p = json.optDouble("p", 1.0);
                    // Example: with p = 0.3, a sample of 0.5 sends the entry to pendingProviders,
                    // and a sample of 0.2 adds it to providers.
                    if (RandomSampler.nextDouble() <= p)
                        providers.add(name + providerSeparator + tname);
                    else
                        pendingProviders.add(name + providerSeparator + tname);
                }
                // If every entry was sampled out, the pending ones become the list to try.
                if (providers.isEmpty())
                    movePendingProviders();
                // This is reached only when the config array yields no entries at all.
                if (providers.size() == 0) {
                    if (callback != null) {
                        failed = true;
                        callback.onAdFailedToLoad();
                    }
                } else {
                    // Duplicates are removed before the first load so that indexOf in onAdFailed
                    // matches the position.
                    removeDuplicates(providers);
                    loadProvider(0, attrs);
                }

            } catch (JSONException e) {
                // Malformed JSON is only printed. No provider loads, and the timeout later marks
                // the view failed.
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends a latency event with sc=true. When extra is given, lt, sc and the token are written
     * into that object instead of into separate pairs.
     */
    private void reportLoaded(String provider, @Nullable JSONObject extra) {
        String[] providerNames = provider.split(providerSeparator);
        if (providerNames.length != 0) provider = providerNames[0];

        if (providerNames.length != 2
                || providerNames[1].isEmpty()) {
            if (extra == null) {
                EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), provider, "mr",
                        EventTracker.getInstance().pair("lt", TimeUtils.now() - startTime),
                        EventTracker.getInstance().pair("sc", true)
                );
                return;
            } else
                try {
                    extra.put("lt", TimeUtils.now() - startTime);
                    extra.put("sc", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), provider, "mr", extra);
            return;
        }
        if (extra == null) {
            EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), provider, "mr",
                    EventTracker.getInstance().pair("lt", TimeUtils.now() - startTime),
                    EventTracker.getInstance().pair("sc", true),
                    EventTracker.getInstance().pair("tkn", providerNames[1])
            );
            return;
        } else
            try {
                extra.put("lt", TimeUtils.now() - startTime);
                extra.put("sc", true);
                extra.put("tkn", providerNames[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        EventTracker.getInstance().track(EventTracker.EventNames.latency.getValue(), provider, "mr", extra);
    }

    /**
     * Walks the ContextWrapper chain to the first Activity. It returns null when the view was
     * built from a context with no Activity behind it, and that null is passed on to the network
     * loader.
     */
    private Activity getActivity() {
        if (activity != null)
            return activity;
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                activity = (Activity) context;
                return activity;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private String getSelectedProvider() {
        return selectedProvider;
    }

    public MrecCallback getMrecCallback() {
        return callback;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * callback is written only here. Outcomes that arrive after this call reach the new callback,
     * and the timeout clears it after notifying it.
     */
    public void setCallback(MrecCallback callback) {
        this.callback = callback;
    }
}
