/*
 * Shows a banner ad by trying ad networks one after another, in the order given by the configured
 * banner order list. At construction, init parses that list and sorts each entry into a ready or a
 * pending list by a random draw against the entry's probability, then loads the first ready entry.
 * Each failure moves on to the next ready entry, and the pending entries are pulled in once the
 * ready list runs out. A main-thread timeout fails the view if nothing has loaded in time. The
 * shared flags failed, isLoaded and reported stop late provider callbacks from falling back or
 * reporting twice, and latency and click events go to EventTracker.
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

import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.RandomSampler;
import me.garrevo.cheshmakplussdk.core.RefreshAds;
import me.garrevo.cheshmakplussdk.core.RefreshCallback;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;
import me.garrevo.cheshmakplussdk.eventlib.EventTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarrevoBannerAd extends LinearLayout implements RefreshCallback {
    private BannerCallback callback;
    private Activity activity;
    /**
     * Holds the entry now loading, in the form name + separator + token. The timeout sets it to
     * "fld".
     */
    private String selectedProvider = "";
    /**
     * Entries that won the probability draw. They are tried by index, in order.
     */
    private ArrayList<String> readyProviders = new ArrayList<>();
    /**
     * Entries that lost the draw. They are appended to the ready list only after every ready entry
     * has failed.
     */
    private ArrayList<String> pendingProviders = new ArrayList<>();
    /**
     * Set once loading gives up, either by timeout or by running out of entries. After that,
     * provider failures no longer trigger fallback, and loads are no longer reported.
     */
    private boolean failed = false;
    public boolean isLoaded = false;
    /**
     * Makes sure the success latency event is sent at most once per view.
     */
    private boolean reported = false;
    private AppLovinAdManager appLovinProvider;
    private IronSourceAdapter ironSourceProvider;
    private UnityAdapter unityProvider;
    private VungleAdHandler vungleProvider;
    private ChshProvider chshProvider;
    private AdMobAdsManager admobProvider;
    private Handler handler = new Handler(Looper.getMainLooper());
    // separates the provider name from its token in a provider entry
    private String separator = "t_n:";
    private Context context;
    /**
     * Start of the current load attempt. It is reset on each fallback, so a provider's reported
     * latency covers only its own attempt.
     */
    long loadStartTime;



    public GarrevoBannerAd(Context context, @Nullable AttributeSet attr) {
        super(context, attr);
        this.context = context;
        // Each constructor registers the view for refresh notifications before init starts
        // loading.
        RefreshAds.addRefreshCallback(this);
        init(attr);
    }

    public GarrevoBannerAd(Context context, @Nullable AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        this.context = context;
        RefreshAds.addRefreshCallback(this);
        init(attr);
    }

    public GarrevoBannerAd(Context context) {
        super(context);
        this.context = context;
        RefreshAds.addRefreshCallback(this);
        init(null);
    }


    private void setupLayout() {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER;
        params.setMargins(0, 0, 0, 0);
        this.setLayoutParams(params);
        this.setGravity(Gravity.CENTER);
    }


    /**
     * Loads the ready entry at index and attaches a listener that drives the fallback. On failure
     * it reports, clears the views and recurses to the next index; on success it reports latency
     * once. The index must lie within readyProviders.
     */
    private void loadProviderAt(int index, AttributeSet attr) {

        selectedProvider = readyProviders.get(index);

        Logger.log("provider", selectedProvider);
        loadProvider(getActivity(), readyProviders.get(index), new AdEventListener() {

            @Override
            public void onAdShown(String providerName) {
                Logger.debug("TAG", "on ad show");
            }

            @Override
            public void onAdFailed(String providerName, String msg) {

                Logger.debug("TAG", "on ad failed to load");

                // Captured because indexOf on this exact string gives the position from which to
                // continue.
                String failedProvider = selectedProvider;

                if (!failed) {
                    reportLoadFailure(selectedProvider, msg);

                    loadStartTime = TimeUtils.now();
                    removeAllViews();

                    // Example: ready is [A,B] and pending is [C]. B fails, so newIndex is 2, which
                    // equals the size. C is promoted, ready becomes [A,B,C], and index 2 then
                    // loads C. With nothing pending, the size stays 2 and the view gives up.
                    int newIndex = readyProviders.indexOf(failedProvider) + 1;
                    if (readyProviders.size() == newIndex) {
                        promotePendingProviders();
                    }
                    if (readyProviders.size() != newIndex) {

                        loadProviderAt(newIndex, attr);

                    } else {
                        // failed is set, and the callback notified, only when a callback is
                        // present.
                        if (callback != null) {
                            failed = true;
                            callback.onAdFailedToLoad();
                        }
                    }
                }
            }

            @Override
            public void onAdLoaded(String providerName, @Nullable JSONObject eventProperties) {

                Logger.debug("TAG", "on ad loaded");

                String loadedProvider = selectedProvider;

                // After failed is set, for example by the timeout, a late load no longer hands
                // this view to the chsh provider.
                if (!failed) {

                    if (selectedProvider.startsWith("chsh")) {
                        if (chshProvider != null) {
                            chshProvider.onBannerLoaded(GarrevoBannerAd.this);
                        }
                    }
                }

                // A load arriving after failure is not reported, but isLoaded is still set below.
                if (!failed && !reported && !isLoaded) {
                    reportLoadSuccess(loadedProvider, eventProperties);
                    reported = true;
                }

                isLoaded = true;
            }

            @Override
            public void onAdClicked(String providerName, @Nullable JSONObject clickEventProperties) {

                Logger.debug("TAG", "on ad clicked");

                // Clicks are reported whatever the failed state is.
                reportClick(selectedProvider, clickEventProperties);

            }
        }, attr);
    }

    /**
     * Splits the entry on the separator into a network code and a token, then starts that
     * network's banner request with this view and the listener. Every rejection goes through
     * onAdFailed, so the caller's fallback still runs.
     */
    private void loadProvider(Activity activity, String name, @Nullable AdEventListener
            eventListener, AttributeSet attr) {


        // split drops trailing empty strings. An empty tname turns "alt_n:" into ["al"], length 1,
        // which the token checks reject. An entry with both name and tname empty, "t_n:", becomes
        // an empty array.
        String[] providers = name.split(separator);
        if (providers.length == 0) {
            if (eventListener != null) {
                eventListener.onAdFailed(name, "provider name not found");
            }
            return;
        }

        switch (providers[0]) {

            case "al":

                // A third-party network is used only when its SDK class is present. Otherwise it
                // fails with "dependency not found", and the next entry is tried.
                if (ClassUtils.isClassAvailable("com.applovin.sdk.AppLovinSdk")) {
                    if (providers.length != 2 || providers[1].isEmpty()) {
                        if (eventListener != null) {
                            eventListener.onAdFailed(name, "token name not found");
                        }
                        return;
                    }
                    appLovinProvider = new AppLovinAdManager();
                    appLovinProvider.readBannerSize(attr, context);
                    appLovinProvider.requestBanner(getActivity(), this, eventListener, providers[1]);
                } else {
                    if (eventListener != null) {
                        eventListener.onAdFailed(name, "dependency not found");
                    }
                }


                break;
            case "un":

                // The un and is cases read no token, so an entry without one still loads.
                if (ClassUtils.isClassAvailable("com.unity3d.ads.UnityAds")) {
                    unityProvider = new UnityAdapter();
                    unityProvider.setAttributes(attr, context);
                    unityProvider.load(getActivity(), this, eventListener);
                } else {
                    if (eventListener != null) {
                        eventListener.onAdFailed(name, "dependency not found");
                    }
                }


                break;

            case "is":

                if (ClassUtils.isClassAvailable("com.ironsource.mediationsdk.IronSource")) {

                    ironSourceProvider = new IronSourceAdapter();
                    ironSourceProvider.setAttributes(attr, context);
                    ironSourceProvider.load(getActivity(), this, eventListener);
                } else {
                    if (eventListener != null) {
                        eventListener.onAdFailed(name, "dependency not found");
                    }
                }

                break;

            case "vn":

                if (ClassUtils.isClassAvailable("com.vungle.warren.Vungle")) {
                    if (providers.length != 2 || providers[1].isEmpty()) {
                        if (eventListener != null) {
                            eventListener.onAdFailed(name, "token name not found");
                        }
                        return;
                    }
                    vungleProvider = new VungleAdHandler();
                    vungleProvider.applyXmlAttributes(attr, context);
                    vungleProvider.loadBanner(getActivity(), this, eventListener, providers[1]);
                } else {
                    if (eventListener != null) {
                        eventListener.onAdFailed(name, "dependency not found");
                    }
                }


                break;

            case "chsh":


                // chsh has no class check and takes no token.
                chshProvider = new ChshProvider();
                chshProvider.setAttributes(attr, context);
                chshProvider.load(attr, this, eventListener, activity);


                break;
            case "admob":

                if (ClassUtils.isClassAvailable("com.google.android.gms.ads.MobileAds")) {
                    if (providers.length != 2 || providers[1].isEmpty()) {
                        if (eventListener != null) {
                            eventListener.onAdFailed(name, "token name not found");
                        }
                        return;
                    }
                    admobProvider = new AdMobAdsManager();
                    admobProvider.applyBannerSizeAttribute(attr, context);
                    // activity here is the method parameter, which the caller fills from
                    // getActivity().
                    admobProvider.loadBanner(this, eventListener, activity, providers[1]);
                } else {
                    if (eventListener != null) {
                        eventListener.onAdFailed(name, "dependency not found");
                    }
                }


                break;

            default:

                if (eventListener != null) {
                    eventListener.onAdFailed(name, "the network name is not available");
                }

                break;

        }
    }

    /**
     * Runs from every constructor. It records the start time, then either returns early or loads
     * the order list, sets the layout and arms the timeout.
     */
    private void init(AttributeSet attrs) {

        loadStartTime = TimeUtils.now();

        AdPreferences.init(getContext());
        // Each of these three early returns ends init before a request is recorded, so no provider
        // loads and no timeout is armed.
        if (AdAvailability.isAvailable()) {
            return;
        }
        if (!ClassUtils.isSupported()) {
            return;
        }
        if (!AdPreferences.getInstance().isAdvertiseEnabled()) {
            return;

        }

        if (AdPreferences.getInstance() != null) {
            AdPreferences.getInstance().recordRequest();
        }

        ConfigManager configManager = ConfigManager.getInstance();
        loadProvidersFromConfig(attrs);
        setupLayout();

        // After getBannerTimeout() milliseconds, if no provider has loaded and the view has not
        // already given up, the view fails. The callback is notified once and then cleared, so no
        // later path can notify it again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!failed && !isLoaded) {

                    failed = true;
                    if (callback != null) {
                        callback.onAdFailedToLoad();
                        callback = null;
                    }
                    removeAllViews();
                    selectedProvider = "fld";
                }
            }
        }, configManager.getBannerTimeout());

    }

    /**
     * Sends a latency event with sc false and the message, naming only the network part of the
     * entry. The token is added as tkn only when the entry has a non-empty one.
     */
    private void reportLoadFailure(String provider, String msg) {

        String[] split = provider.split(separator);
        if (split.length != 0) {
            provider = split[0];
        }

        if (split.length == 2) {
            if (!split[1].isEmpty()) {
                EventTracker.getInstance().track(
                        EventTracker.EventNames.latency.getValue(),
                        provider,
                        "bn",
                        EventTracker.getInstance().pair("lt", TimeUtils.now() - loadStartTime),
                        EventTracker.getInstance().pair("sc", false),
                        EventTracker.getInstance().pair("msg", msg),
                        EventTracker.getInstance().pair("tkn", split[1])
                );

                return;
            }
        }
        EventTracker.getInstance().track(
                EventTracker.EventNames.latency.getValue(),
                provider,
                "bn",
                EventTracker.getInstance().pair("lt", TimeUtils.now() - loadStartTime),
                EventTracker.getInstance().pair("sc", false),
                EventTracker.getInstance().pair("msg", msg)
        );
    }

    /**
     * When properties are given and a token exists, the token is written into the caller's object
     * before it is sent. Without properties, a bare click event is sent, with tkn when a token
     * exists.
     */
    private void reportClick(String provider, @Nullable
                    JSONObject clickEventProperties) {

        String[] split = provider.split(separator);
        if (split.length != 0) {
            provider = split[0];
        }

        if (split.length == 2 && !split[1].isEmpty()) {

            if (clickEventProperties == null) {
                EventTracker.getInstance().track(
                        EventTracker.EventNames.Click.getValue(),
                        provider, "bn", EventTracker.getInstance().pair("tkn", split[1]));
                return;
            } else {
                try {
                    clickEventProperties.put("tkn", split[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {

            if (clickEventProperties == null) {
                EventTracker.getInstance().track(
                        EventTracker.EventNames.Click.getValue(),
                        provider, "bn");
                return;
            }
        }

        EventTracker.getInstance().track(
                EventTracker.EventNames.Click.getValue(),
                provider, "bn", clickEventProperties);


    }

    /**
     * LinkedHashSet keeps the first occurrence of each entry in its original order; for example,
     * [A,B,A] becomes [A,B]. The list is refilled in place, so the field keeps pointing at the
     * same object.
     */
    private static void removeDuplicates(ArrayList<String> arrayList) {
        ArrayList<String> result = new ArrayList<>(new LinkedHashSet<>(arrayList));
        arrayList.clear();
        arrayList.addAll(result);
    }

    /**
     * Appends the pending entries to the ready list and empties pending, so any later call does
     * nothing.
     */
    private void promotePendingProviders() {
        if (!pendingProviders.isEmpty()) {
            removeDuplicates(pendingProviders);
            for (int i = 0; i < pendingProviders.size(); i++) {
                String p = pendingProviders.get(i);
                readyProviders.add(p);
            }
            // an entry already ready keeps its first place, so indexOf stays right
            removeDuplicates(readyProviders);
            pendingProviders.clear();
        }
    }

    /**
     * Parses the order list as a JSON array of objects, each with name, tname and a probability p
     * that defaults to 1.
     */
    private void loadProvidersFromConfig(AttributeSet attrs) {

        if (!ConfigManager.getInstance().getBannerOrderList().isEmpty()) {

            try {
                JSONArray jsonArray = new JSONArray(ConfigManager.getInstance().getBannerOrderList());

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                    String name = jsonObject.optString("name", "");
                    String tname = jsonObject.optString("tname", "");
                    double probability = jsonObject.optDouble("p", 1);

                    // Example: with p 0.3 and a draw of 0.5, the entry goes to pending and is
                    // tried only after every ready entry has failed.
                    if (RandomSampler.nextDouble() <= probability) {
                        readyProviders.add(name + separator + tname);

                    } else {
                        pendingProviders.add(name + separator + tname);
                    }
                }

                // If every entry lost the draw, all entries are promoted, so the list is still
                // used.
                if (readyProviders.isEmpty()) {
                    promotePendingProviders();
                }


                if (readyProviders.size() == 0) {

                    if (callback != null) {
                        failed = true;
                        callback.onAdFailedToLoad();
                    }
                } else {

                    // Duplicates are removed before the first load, so indexOf in the fallback
                    // matches the position being loaded.
                    removeDuplicates(readyProviders);
                    loadProviderAt(0, attrs);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a latency event with sc true. When the provider supplied properties, lt, sc and (if
     * present) tkn are written into that object, and it is sent as is.
     */
    private void reportLoadSuccess(String provider, @Nullable
                    JSONObject eventProperties) {

        String[] split = provider.split(separator);
        if (split.length != 0) {
            provider = split[0];
        }

        if (split.length == 2 && !split[1].isEmpty()) {
            if (eventProperties == null) {
                EventTracker.getInstance().track(
                        EventTracker.EventNames.latency.getValue(),
                        provider,
                        "bn",
                        EventTracker.getInstance().pair("lt", TimeUtils.now() - loadStartTime),
                        EventTracker.getInstance().pair("sc", true),
                        EventTracker.getInstance().pair("tkn", split[1])
                );
                return;
            } else {
                try {
                    eventProperties.put("lt", TimeUtils.now() - loadStartTime);
                    eventProperties.put("sc", true);
                    eventProperties.put("tkn", split[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (eventProperties == null) {
                EventTracker.getInstance().track(
                        EventTracker.EventNames.latency.getValue(),
                        provider,
                        "bn",
                        EventTracker.getInstance().pair("lt", TimeUtils.now() - loadStartTime),
                        EventTracker.getInstance().pair("sc", true)
                );
                return;
            } else {
                try {
                    eventProperties.put("lt", TimeUtils.now() - loadStartTime);
                    eventProperties.put("sc", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        EventTracker.getInstance().track(
                EventTracker.EventNames.latency.getValue(),
                provider,
                "bn",
                eventProperties
        );
    }

    /**
     * Walks the ContextWrapper chain to the first Activity and caches it. Returns null when the
     * chain holds no Activity, as with an application context.
     */
    private Activity getActivity() {
        if (activity != null) {
            return activity;
        }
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

    public BannerCallback getBannerCallback() {
        return callback;
    }

    /**
     * The failure paths read this callback, and the timeout clears it after notifying.
     */
    public void setCallback(BannerCallback callback) {
        this.callback = callback;
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public void onRefresh() {

    }
}
