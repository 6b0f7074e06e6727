/*
 * Loads and displays AdMob ads for the SDK's own ad views and callbacks. It handles four kinds:
 * interstitial, rewarded video, banner or medium rectangle, and native. Every load entry point
 * runs the same gate: availability checks, the AdPreferences advertise flag, and the app and
 * per-format tokens. It then initializes MobileAds once, guarded by a static flag, and resolves a
 * unit id from ConfigManager; any id starting with "error" aborts the load. Finally it attaches
 * listeners and builds an AdRequest on the main thread. Listeners forward events to the per-view
 * or per-ad callbacks and to the shared eventListener field, and several of them log latency
 * measured from loadStartTime. The interstitial and rewarded objects are kept in fields; the
 * isLoaded methods create them lazily, and the show methods display the current one and then
 * create its replacement at once.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.List;

import me.garrevo.cheshmakplussdk.R;
import me.garrevo.cheshmakplussdk.core.AdAvailability;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.core.log.EventLogger;
import me.garrevo.cheshmakplussdk.core.log.LogTags;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.utils.AdDebugSettings;
import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;

/**
 * Holds the most recent interstitial and rewarded ad objects and the listener passed to the latest
 * successful load call. The isLoaded and show methods read these fields back.
 */
class AdMobAdsManager {

    /**
     * Assigned by loadInterstitial, isInterstitialLoaded and showInterstitial. It is null whenever
     * createInterstitialAd failed, and isInterstitialLoaded then retries creation on its next
     * call.
     */
    private InterstitialAd interstitialAd;
    /**
     * Assigned by loadRewarded, isRewardedLoaded and showRewarded, each through createRewardedAd.
     * It is null when any gate or the initialization failed.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Replaced by each load call. The anonymous listeners read this field when an event fires, not
     * when they are created, so events from an earlier ad are delivered to whichever listener was
     * stored most recently.
     */
    private AdEventListener eventListener;
    /**
     * Meta-data key under which initializeMobileAds writes the ConfigManager app token into the
     * application's meta-data bundle.
     */
    private String applicationIdKey = "com.google.android.gms.ads.APPLICATION_ID";
    /**
     * Static, so it is shared by all instances. It becomes true only after MobileAds.initialize
     * returns, and nothing shown resets it.
     */
    private static boolean adsInitialized = false;
    /**
     * Starts as BANNER and can be replaced by applyBannerSizeAttribute. An unrecognized attribute
     * value sets it to null, and loadBanner then refuses every load, medium rectangles included,
     * with "Banner size not available".
     */
    private AdSize bannerSize = AdSize.BANNER;
    /**
     * Assigned only here, so medium rectangle views always request MEDIUM_RECTANGLE regardless of
     * any attribute.
     */
    private AdSize mrecSize = AdSize.MEDIUM_RECTANGLE;
    /**
     * Set at the start of each create or load call and subtracted from TimeUtils.now() in the
     * listeners to get AdNetworkLatency. One field serves every ad type, so the logged latency
     * counts from the most recent load start of any type.
     */
    private long loadStartTime;


    /**
     * Maps the banner_size attribute string to an AdSize: "0" gives BANNER, "2" LARGE_BANNER, "3"
     * MEDIUM_RECTANGLE, "4" FULL_BANNER, "5" LEADERBOARD and "6" SMART_BANNER. Any other string,
     * "1" included, returns null.
     */
    private AdSize parseBannerSize(String size) {

        if ("0".equals(size)) {
            return AdSize.BANNER;
        }

        if ("2".equals(size)) {
            return AdSize.LARGE_BANNER;
        }

        if ("3".equals(size)) {
            return AdSize.MEDIUM_RECTANGLE;
        }

        if ("4".equals(size)) {
            return AdSize.FULL_BANNER;
        }

        if ("5".equals(size)) {
            return AdSize.LEADERBOARD;
        }

        if ("6".equals(size)) {
            return AdSize.SMART_BANNER;
        }

        return null;
    }

    /**
     * Returns the existing AdPreferences singleton, or initializes it with the given context when
     * getInstance() returns null. Every load gate goes through this method, so preferences exist
     * before any flag or token is read.
     */
    private AdPreferences getCoreInstance(Context context) {

        AdPreferences coreInstance = AdPreferences.getInstance();
        if (coreInstance == null) {
            coreInstance = AdPreferences.init(context);
        }
        return coreInstance;
    }

    private void onInterstitialLoaded() {


    }


    /**
     * Looks up each asset view by resource name with getIdentifier in the activity's package, so
     * ids come from the host app's native layout rather than compiled R constants. A name that is
     * not found yields id 0, findViewById returns null, and the matching setter receives null. The
     * headline is cast and filled without a null check, so the layout must provide
     * garrevo_ad_headline. Optional assets are filled or hidden one at a time, and the view is
     * bound with setNativeAd only after they are all populated.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView, GarrevoNativeBannerAd garrevoNativeBannerAd) {
        // Set the media view.
        MediaView mediaView = adView.findViewById(
                garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_media", "id", garrevoNativeBannerAd.getActivity().getPackageName()));
        // The media view is registered before the asset check at the end. When the ad carries
        // video, this view is what displays it.
        adView.setMediaView(mediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(
                garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_headline", "id", garrevoNativeBannerAd.getActivity().getPackageName())));
        adView.setBodyView(adView.findViewById(
                garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_body", "id", garrevoNativeBannerAd.getActivity().getPackageName())));
        adView.setCallToActionView(adView.findViewById(
                garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_call_to_action", "id", garrevoNativeBannerAd.getActivity().getPackageName())));
        adView.setIconView(adView.findViewById(
                garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_app_icon", "id", garrevoNativeBannerAd.getActivity().getPackageName())));
        adView.setPriceView(adView.findViewById(
                garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_price", "id", garrevoNativeBannerAd.getActivity().getPackageName())));
        adView.setStarRatingView(adView.findViewById(garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_stars", "id", garrevoNativeBannerAd.getActivity().getPackageName())));
        adView.setStoreView(adView.findViewById(garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_store", "id", garrevoNativeBannerAd.getActivity().getPackageName())));
        adView.setAdvertiserView(adView.findViewById(garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_advertiser", "id", garrevoNativeBannerAd.getActivity().getPackageName())));


        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Only looked up at this point. It is registered as the ad's image view further down, and
        // only when the ad has no video content.
        ImageView mainImageView = adView.findViewById(garrevoNativeBannerAd.getActivity().getResources().getIdentifier("garrevo_ad_image", "id", garrevoNativeBannerAd.getActivity().getPackageName()));

        // Optional assets are hidden when the ad doesn't provide them.
        if (adView.getBodyView() != null) {
            // A missing body uses INVISIBLE, which keeps the view's space in the layout; the icon
            // below uses GONE, which removes its space.
            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);

                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }
        }


        if (adView.getCallToActionView() != null) {
            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
        }

        // An absent icon collapses with GONE, unlike the other optional assets. A present icon has
        // its drawable set before it is made visible.
        if (adView.getIconView() != null) {
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        }

        if (adView.getPriceView() != null) {
            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }
        }

        // The store view is used without a null check. The layout must provide garrevo_ad_store.
        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // The rating arrives as a Double and is narrowed to float for RatingBar. For example, 4.5
        // gives 4.5f.
        if (adView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // The advertiser text follows the same rule: it is shown when present and made INVISIBLE
        // when null.
        if (adView.getAdvertiserView() != null) {
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        }

        // Binds the populated view to the native ad.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        // Shows either the video or the main image.
        if (mainImageView != null) {
            // With video, the static image view is hidden and the media view registered earlier
            // carries the video. Without video, the main image view is registered and given the
            // first image.
            if (vc.hasVideoContent()) {
                mainImageView.setVisibility(View.GONE);

                // Register video lifecycle callbacks with the VideoController.
                VideoController.VideoLifecycleCallbacks videoLifecycleCallbacks = new VideoController.VideoLifecycleCallbacks() {

                    @Override
                    public void onVideoEnd() {
                        super.onVideoEnd();
                    }
                };

                // Attaches the lifecycle callbacks to this ad's controller; they are set only on
                // the video branch.
                vc.setVideoLifecycleCallbacks(videoLifecycleCallbacks);
            } else {
                adView.setImageView(mainImageView);

                // Only the first image of the list is drawn. An empty list leaves the image view
                // with whatever drawable it already had.
                List<NativeAd.Image> images = nativeAd.getImages();

                if (images.size() > 0) {
                    ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                }
            }
        }
    }


    /**
     * Builds the request, adding the AdMobAdapter extra npa=1 when
     * AdDebugSettings.nonPersonalizedAds is set. It resolves the rewarded unit id from
     * ConfigManager a second time; createRewardedAd has already rejected ids starting with "error"
     * before calling this.
     */
    private void loadRewardedAd(RewardedVideoAd rewardedVideoAd, Activity activity, String placementId) {

        AdRequest.Builder builder = new AdRequest.Builder();
        if (AdDebugSettings.nonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

        }
        AdRequest adRequest = builder.build();
        rewardedVideoAd.loadAd(ConfigManager.getInstance().getRewardedUnitId(activity, placementId), adRequest);
    }

    /**
     * The ad object decides the context, the unit id and the size. The AdView is added to the
     * container only after it loads, and its listener routes events to that container's own
     * callback.
     */
    private void loadBannerAd(Object ad, Activity activity, String placementId) {
        // Default size when the object matches neither type; the type checks below then override
        // it.
        AdSize size = bannerSize;
        String unitId = "";
        Context context = null;
        // The ad object may be a GarrevoBannerAd or a GarrevoMrecAd. For any other type, unitId
        // stays "" and context stays null.
        if (ad instanceof GarrevoBannerAd) {
            GarrevoBannerAd garrevoBannerAd = (GarrevoBannerAd) ad;
            context = garrevoBannerAd.getContext();
            unitId = ConfigManager.getInstance().getBannerUnitId(context, placementId);
            size = bannerSize;
        }

        if (ad instanceof GarrevoMrecAd) {
            GarrevoMrecAd garrevoMrecAd = (GarrevoMrecAd) ad;
            context = garrevoMrecAd.getContext();
            unitId = ConfigManager.getInstance().getMrecUnitId(context, placementId);
            size = mrecSize;
        }

        // Treats a ConfigManager result beginning with "error" as the failure message and passes
        // it whole to onAdFailed. The native path differs: it strips the "error:" prefix first.
        if (unitId.startsWith("error")) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", unitId);
            }
            return;
        }

        // A fresh AdView is created on every load. The previous one stays in the container until
        // onAdLoaded swaps it out.
        AdView mAdView = new AdView(context);


        // Skips setAdSize when the size is null; loadBanner already rejects a null bannerSize, and
        // mrecSize is never null.
        if (size != null) {
            mAdView.setAdSize(size);
        }
        mAdView.setAdUnitId(unitId);

        // The listener captures the ad object and this AdView; the isFailed state of the container
        // is checked only when an event arrives.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (eventListener != null) {
                    eventListener.onAdClicked("admob", null);
                }
            }

            @Override
            public void onAdClosed() {
                // A close event goes to the container's own callback; the shared eventListener is
                // not notified.
                super.onAdClosed();
                if (ad instanceof GarrevoBannerAd) {
                    if (((GarrevoBannerAd) ad).getBannerCallback() != null) {
                        ((GarrevoBannerAd) ad).getBannerCallback().onAdClosed();
                    }
                }
                if (ad instanceof GarrevoMrecAd) {
                    if (((GarrevoMrecAd) ad).getMrecCallback() != null) {
                        ((GarrevoMrecAd) ad).getMrecCallback().onAdClosed();
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Reports the failure to the event listener and logs latency with AdNetworkSuccess
                // false. The log entry uses AdType "banner" for medium rectangles as well.
                super.onAdFailedToLoad(errorCode);
                if (eventListener != null) {
                    eventListener.onAdFailed("admob", "Failed number is :" + errorCode);
                }

                EventLogger.log(EventLogger.LogLevel.VERBOSE, LogTags.AD_NETWORK,
                        EventLogger.pair("AdNetworkLatency", TimeUtils.now() - loadStartTime),
                        EventLogger.pair("AdType", "banner"),
                        EventLogger.pair("AdNetworkSuccess", false),
                        EventLogger.pair("AdNetworkName", "admob"),
                        EventLogger.pair("ExceptionMessage", "Failed to load id is :" + errorCode));
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (eventListener != null) {
                    // For banners, onAdLoaded and onAdShown are both reported at load time. No
                    // separate impression callback is used.
                    eventListener.onAdLoaded("admob", null);
                }

                // onAdShown is sent through a second, separate null check right after onAdLoaded.
                if (eventListener != null) {
                    eventListener.onAdShown("admob");
                }

                // The loaded AdView is attached only while the container is not marked failed.
                // removeAllViews runs first, so a repeated load replaces the previous ad instead
                // of stacking views.
                if (ad instanceof GarrevoBannerAd) {
                    if (!((GarrevoBannerAd) ad).isFailed()) {
                        ((GarrevoBannerAd) ad).removeAllViews();
                        ((GarrevoBannerAd) ad).addView(mAdView);

                        if (((GarrevoBannerAd) ad).getBannerCallback() != null) {
                            ((GarrevoBannerAd) ad).getBannerCallback().onAdLoaded();
                        }
                        EventLogger.log(EventLogger.LogLevel.VERBOSE, LogTags.AD_NETWORK,
                                EventLogger.pair("AdType", "banner"),
                                EventLogger.pair("AdNetworkLatency", TimeUtils.now() - loadStartTime),
                                EventLogger.pair("AdNetworkSuccess", true),
                                EventLogger.pair("AdNetworkName", "admob"));
                    }
                }

                // The medium rectangle branch clears the container when it is marked failed; the
                // banner branch above leaves its existing content in place.
                if (ad instanceof GarrevoMrecAd) {
                    if (!((GarrevoMrecAd) ad).isFailed()) {
                        ((GarrevoMrecAd) ad).removeAllViews();
                        ((GarrevoMrecAd) ad).addView(mAdView);

                        if (((GarrevoMrecAd) ad).getMrecCallback() != null) {
                            ((GarrevoMrecAd) ad).getMrecCallback().onAdLoaded();
                        }
                        // Medium rectangles are logged with AdType "banner" too.
                        EventLogger.log(EventLogger.LogLevel.VERBOSE, LogTags.AD_NETWORK,
                                EventLogger.pair("AdType", "banner"),
                                EventLogger.pair("AdNetworkLatency", TimeUtils.now() - loadStartTime),
                                EventLogger.pair("AdNetworkSuccess", true),
                                EventLogger.pair("AdNetworkName", "admob"));
                    } else {
                        ((GarrevoMrecAd) ad).removeAllViews();
                    }
                }

            }

            @Override
            public void onAdOpened() {
                // The opened event goes to the container's callback and also to
                // eventListener.onAdClicked, which onAdClicked above calls as well.
                super.onAdOpened();

                if (ad instanceof GarrevoBannerAd) {
                    if (((GarrevoBannerAd) ad).getBannerCallback() != null) {
                        ((GarrevoBannerAd) ad).getBannerCallback().onAdOpened();
                    }
                }

                if (ad instanceof GarrevoMrecAd) {
                    if (((GarrevoMrecAd) ad).getMrecCallback() != null) {
                        ((GarrevoMrecAd) ad).getMrecCallback().onAdOpened();
                    }
                }


                if (eventListener != null) {
                    eventListener.onAdClicked("admob", null);
                }

            }
        });


        // loadAd is issued on the main thread. Off the main thread the request is built and sent
        // inside runOnUiThread, which needs a non-null activity; on the main thread it runs
        // inline.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (AdDebugSettings.nonPersonalizedAds) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    AdRequest mAdRequest = builder.build();
                    mAdView.loadAd(mAdRequest);
                }
            });
        } else {
            AdRequest.Builder builder = new AdRequest.Builder();
            if (AdDebugSettings.nonPersonalizedAds) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest mAdRequest = builder.build();
            mAdView.loadAd(mAdRequest);
        }

    }


    /**
     * Resolves the native unit id with the ad's token, sets up an AdLoader that inflates and fills
     * the host layout when an ad arrives, and issues the request on the main thread.
     */
    private void loadNativeBannerAd(GarrevoNativeBannerAd garrevoNativeBannerAd, String placementId) {

        Activity activity = garrevoNativeBannerAd.getActivity();

        String unitId = ConfigManager.getInstance().getNativeUnitId(activity, garrevoNativeBannerAd.token, placementId);
        // The "error:" prefix is stripped before reporting. For example, "error:no fill" is
        // reported as "no fill", and the untouched id goes to Logger.
        if (unitId.startsWith("error")) {
            Logger.log("NativeBanner", unitId);
            if (eventListener != null) {
                eventListener.onAdFailed("admob", unitId.replace("error:", ""));
            }
            return;
        }


        AdLoader.Builder builder = new AdLoader.Builder(activity, unitId);
        // When an ad arrives, the container's layout is inflated, populated and swapped into the
        // container. The isFailed flag is not consulted here.
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                FrameLayout frameLayout = (FrameLayout) garrevoNativeBannerAd.getNativeAdContainer();
                // The inflated root of getNativeLayout() must be a UnifiedNativeAdView, or this
                // cast throws. Inflating with a null parent means the root's layout parameters are
                // not applied.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) garrevoNativeBannerAd.getActivity().getLayoutInflater()
                        .inflate(garrevoNativeBannerAd.getNativeLayout(), null);
                populateNativeAdView(unifiedNativeAd, adView, garrevoNativeBannerAd);
                // Clears the container so that each newly loaded native ad replaces the previous
                // one.
                garrevoNativeBannerAd.getNativeAdContainer().removeAllViews();
                garrevoNativeBannerAd.getNativeAdContainer().addView(adView);

            }

        });

        AdListener adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (eventListener != null) {
                    eventListener.onAdClicked("admob", null);
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (garrevoNativeBannerAd.getNativeBannerCallback() != null) {
                    garrevoNativeBannerAd.getNativeBannerCallback().onAdClosed();
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (eventListener != null) {
                    // Native failures are reported to the event listener only; unlike the banner
                    // path, no latency log entry is written.
                    eventListener.onAdFailed("admob", "Failed to load id is :" + errorCode);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (eventListener != null) {
                    eventListener.onAdLoaded("admob", null);
                }
                if (eventListener != null) {
                    eventListener.onAdShown("admob");
                }
                // isFailed gates only the onAdLoaded callback; the view has already been added by
                // the unified-ad listener.
                if (!garrevoNativeBannerAd.isFailed()) {
                    if (garrevoNativeBannerAd.getNativeBannerCallback() != null) {
                        garrevoNativeBannerAd.getNativeBannerCallback().onAdLoaded();
                    }
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (garrevoNativeBannerAd.getNativeBannerCallback() != null) {
                    garrevoNativeBannerAd.getNativeBannerCallback().onAdOpened();
                }

                if (eventListener != null) {
                    eventListener.onAdClicked("admob", null);
                }


            }
        };


        builder.withAdListener(adListener);

        // Uses default native ad options with nothing set.
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.build();

        // The AdLoader is built on the calling thread, but the request itself is issued on the UI
        // thread, with the same npa extra rule as the other loads.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            garrevoNativeBannerAd.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest.Builder builder2 = new AdRequest.Builder();
                    if (AdDebugSettings.nonPersonalizedAds) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        builder2.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    AdRequest adRequest = builder2.build();
                    adLoader.loadAd(adRequest);

                }
            });
        } else {
            AdRequest.Builder builder2 = new AdRequest.Builder();
            if (AdDebugSettings.nonPersonalizedAds) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder2.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest adRequest = builder2.build();
            adLoader.loadAd(adRequest);


        }

    }


    /**
     * Sets the listener on the given rewarded instance, forwarding events to the optional
     * rewardedCallback and to the shared eventListener. It runs immediately before loadRewardedAd,
     * so the listener is in place when load events arrive.
     */
    private void setRewardedListener(RewardedCallback rewardedCallback, RewardedVideoAd rewardedVideoAd) {
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem rewardItem) {
                // A null rewardedCallback is allowed. The reward then goes unreported, since this
                // callback neither notifies the event listener nor logs.
                if (rewardedCallback != null) {
                    rewardedCallback.onRewarded();
                }
            }

            @Override
            public void onRewardedVideoAdClosed() {
                if (rewardedCallback != null) {
                    rewardedCallback.onRewardedVideoAdClosed();
                }

            }

            // Reports the failure and logs latency with AdType "rewarded". The rewardedCallback is
            // not told about load failures.
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                if (eventListener != null) {
                    eventListener.onAdFailed("admob", "Failed to load id is :" + errorCode);
                }

                EventLogger.log(EventLogger.LogLevel.VERBOSE, LogTags.AD_NETWORK,
                        EventLogger.pair("AdNetworkLatency", TimeUtils.now() - loadStartTime),
                        EventLogger.pair("AdType", "rewarded"),
                        EventLogger.pair("AdNetworkSuccess", false),
                        EventLogger.pair("AdNetworkName", "admob"),
                        EventLogger.pair("ExceptionMessage", "Failed to load id is :" + errorCode));
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            // Notifies the callback first, then the event listener, then logs a successful latency
            // entry.
            @Override
            public void onRewardedVideoAdLoaded() {
                if (rewardedCallback != null) {
                    rewardedCallback.onRewardedVideoAdLoaded();
                }
                if (eventListener != null) {
                    eventListener.onAdLoaded("admob", null);
                }

                EventLogger.log(EventLogger.LogLevel.VERBOSE, LogTags.AD_NETWORK,
                        EventLogger.pair("AdNetworkLatency", TimeUtils.now() - loadStartTime),
                        EventLogger.pair("AdType", "rewarded"),
                        EventLogger.pair("AdNetworkSuccess", true),
                        EventLogger.pair("AdNetworkName", "admob"));
            }

            // Rewarded ads report onAdShown when the video opens, whereas banners report it at
            // load time.
            @Override
            public void onRewardedVideoAdOpened() {
                if (rewardedCallback != null) {
                    rewardedCallback.onRewardedVideoAdOpened();
                }
                if (eventListener != null) {
                    eventListener.onAdShown("admob");
                }

            }

            @Override
            public void onRewardedVideoCompleted() {
            }

            @Override
            public void onRewardedVideoStarted() {

            }
        });

    }


    // Puts the AdMob application id into the app's meta-data, then initializes the SDK once.
    private void initializeMobileAds(Context context) throws PackageManager.NameNotFoundException {
        // Only the first successful call does any work. A NameNotFoundException from
        // getApplicationInfo leaves the flag false, so the next load tries again.
        if (!adsInitialized) {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            bundle.putString(applicationIdKey, ConfigManager.getInstance().getAppToken());
            MobileAds.initialize(context, ConfigManager.getInstance().getAppToken());
            adsInitialized = true;
        }
    }


    /**
     * Runs the gates in order (availability and Garrevo class, advertise flag, app and
     * interstitial tokens, MobileAds initialization, unit id) and reports the first failure
     * through eventListener. It returns null on any failure; otherwise it returns the
     * InterstitialAd with its request already issued. The callers store the result.
     */
    InterstitialAd createInterstitialAd(final Activity activity, final InterstitialCallback interstitialCallback, final String placementId) {


        // Set before the gates, so a rejected call still moves the latency start time.
        loadStartTime = TimeUtils.now();
        // When AdAvailability.isAvailable() is true, the failure reason reported is "app in
        // background". Otherwise the reason is the missing Garrevo class. Each load entry point
        // repeats this same gate before touching preferences.
        if (AdAvailability.isAvailable() || !ClassUtils.isGarrevoAvailable()) {
            Logger.log("Interstitial", "isBackground");
            if (eventListener != null) {
                eventListener.onAdFailed("admob", AdAvailability.isAvailable() ? "app in background" : "Garrevo not available");
            }

            return null;
        }


        final AdPreferences coreInstance = getCoreInstance(activity);


        if (!coreInstance.isAdvertiseEnabled()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", "Advertise not enable");
            }
            return null;
        }
        // Both the app token and the interstitial token must be non-null and non-empty. Either one
        // missing rejects the load with "token not available".
        if (coreInstance.getAppToken() == null || coreInstance.getAppToken().isEmpty()
                || coreInstance.getInterstitialToken() == null || coreInstance.getInterstitialToken().isEmpty()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", "token not available");
            }
            return null;
        }


        final InterstitialAd mInterstitialAd;
        try {
            //initialize ads
            initializeMobileAds(activity);

            // The ad object is created before the unit id check; when the id starts with "error",
            // it is discarded and null is returned.
            mInterstitialAd = new InterstitialAd(activity);

            String unitId = ConfigManager.getInstance().getInterstitialUnitId(activity, placementId);

            if (unitId.startsWith("error")) {
                if (eventListener != null) {
                    eventListener.onAdFailed("admob", unitId);
                }
                return null;
            }


            // The unit id is fetched a second time here instead of reusing unitId. Both calls take
            // the same arguments.
            mInterstitialAd.setAdUnitId(ConfigManager.getInstance().getInterstitialUnitId(activity, placementId));


            // Load and show events go to interstitialCallback, which may be null, and to
            // eventListener. Only onAdLoaded writes a log entry.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if (eventListener != null) {
                        eventListener.onAdClicked("admob", null);
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdClosed();
                    }
                }

                // Load failures reach the event listener only; interstitialCallback is not called
                // and no log entry is written.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (eventListener != null) {
                        eventListener.onAdFailed("admob", "Failed to load id is :" + errorCode);
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdLoaded();
                    }


                    if (eventListener != null) {
                        eventListener.onAdLoaded("admob", null);
                    }

                    EventLogger.log(EventLogger.LogLevel.VERBOSE, LogTags.AD_NETWORK,
                            EventLogger.pair("AdNetworkLatency", TimeUtils.now() - loadStartTime),
                            EventLogger.pair("AdType", "interstitial"),
                            EventLogger.pair("AdNetworkSuccess", true),
                            EventLogger.pair("AdNetworkName", "admob"));
                    onInterstitialLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (interstitialCallback != null) {
                        interstitialCallback.onAdOpened();
                    }

                    // The show count and the last show time are recorded on every interstitial open
                    // through the shared AdPreferences instance. They persist beyond this manager.
                    coreInstance.setInterstitialShowCount(coreInstance.getInterstitialShowCount() + 1);
                    coreInstance.setLastInterstitialShowTime(TimeUtils.now());

                    if (eventListener != null) {
                        eventListener.onAdShown("admob");
                    }

                }

            });

            // Issues the request, posting it to the UI thread when called off the main thread.
            loadInterstitialAd(mInterstitialAd, activity);

        } catch (PackageManager.NameNotFoundException e) {
            // The exception message from getApplicationInfo becomes the failure reason.
            e.printStackTrace();
            if (eventListener != null) {
                eventListener.onAdFailed("admob", e.getMessage());
            }
            return null;
        }


        // Returned while the load is still pending; isLoaded() stays false until onAdLoaded fires.
        return mInterstitialAd;
    }


    /**
     * Follows the same gate order as createInterstitialAd but checks the rewarded token. It also
     * resolves the unit id before initializing MobileAds, so an error id fails without touching
     * initialization.
     */
    public RewardedVideoAd createRewardedAd(final Activity activity, final RewardedCallback rewardedCallback, final String placementId) {


        loadStartTime = TimeUtils.now();


        if (AdAvailability.isAvailable() || !ClassUtils.isGarrevoAvailable()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", AdAvailability.isAvailable() ? "app in background" : "Garrevo not available");
            }

            return null;
        }


        final AdPreferences coreInstance = getCoreInstance(activity);


        if (!coreInstance.isAdvertiseEnabled()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", "Advertise not enable");
            }
            return null;
        }
        if (coreInstance.getAppToken() == null || coreInstance.getAppToken().isEmpty()
                || coreInstance.getRewardedToken() == null || coreInstance.getRewardedToken().isEmpty()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", "token not available");
            }
            return null;
        }


        String unitId = ConfigManager.getInstance().getRewardedUnitId(activity, placementId);

        if (unitId.startsWith("error")) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", unitId);
            }
            return null;
        }
        try {
            //initialize ads
            initializeMobileAds(activity);
            // Gets the rewarded instance for this activity. Setting its listener and loading are
            // done together on the UI thread, in that order.
            RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);

            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRewardedListener(rewardedCallback, rewardedVideoAd);
                        loadRewardedAd(rewardedVideoAd, activity, placementId);
                    }
                });
            } else {
                setRewardedListener(rewardedCallback, rewardedVideoAd);
                loadRewardedAd(rewardedVideoAd, activity, placementId);
            }

            // When the work was posted to the UI thread, the instance is returned before its
            // listener is set or its load has started.
            return rewardedVideoAd;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            if (eventListener != null) {
                eventListener.onAdFailed("admob", e.getMessage());
            }
        }

        // Reached only after initializeMobileAds threw.
        return null;
    }

    /**
     * Stores the listener before creating the ad so that the gate failures inside
     * createInterstitialAd reach it. The field is null when creation fails.
     */
    void loadInterstitial(final Activity activity, final InterstitialCallback interstitialCallback, AdEventListener eventListener, String placementId) {
        this.eventListener = eventListener;
        this.interstitialAd = createInterstitialAd(activity, interstitialCallback, placementId);
    }

    /**
     * The listener may be null; every use of eventListener is null-checked.
     */
    void loadRewarded(final Activity activity, final RewardedCallback rewardedCallback, @Nullable AdEventListener eventListener, String placementId) {
        this.eventListener = eventListener;
        this.rewardedVideoAd = createRewardedAd(activity, rewardedCallback, placementId);
    }

    /**
     * Reads banner_size from the GarrevoBannerAd styleable and recycles the TypedArray before
     * parsing. A null or empty value keeps the current size. For example, "2" sets LARGE_BANNER,
     * while "9" sets null and makes later banner loads fail.
     */
    void applyBannerSizeAttribute(AttributeSet attrs, Context context) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GarrevoBannerAd);
        String size = attributes.getString(R.styleable.GarrevoBannerAd_banner_size);
        attributes.recycle();
        if (size != null && !size.equals("")) {
            bannerSize = parseBannerSize(size);
        }

    }

    /**
     * Ignores a null ad. Otherwise it builds the request, with npa=1 when non-personalized ads are
     * enabled, on the UI thread.
     */
    void loadInterstitialAd(final InterstitialAd interstitialAd, final Activity activity) {
        if (interstitialAd != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdRequest.Builder builder2 = new AdRequest.Builder();
                        if (AdDebugSettings.nonPersonalizedAds) {
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            builder2.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                        AdRequest adRequest = builder2.build();
                        interstitialAd.loadAd(adRequest);

                    }
                });
            } else {
                AdRequest.Builder builder2 = new AdRequest.Builder();
                if (AdDebugSettings.nonPersonalizedAds) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder2.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                AdRequest adRequest = builder2.build();
                interstitialAd.loadAd(adRequest);

            }
        }
    }

    /**
     * Resolves the context from the banner or medium rectangle view, runs the shared gates, and
     * then stores the listener, initializes MobileAds and hands off to loadBannerAd. The banner
     * token gates medium rectangle loads too.
     */
    void loadBanner(Object ad, AdEventListener eventListener, Activity activity, String placementId) {
        loadStartTime = TimeUtils.now();


        Context context = null;
        if (ad instanceof GarrevoBannerAd) {
            GarrevoBannerAd garrevoBannerAd = (GarrevoBannerAd) ad;
            context = garrevoBannerAd.getContext();
        }
        if (ad instanceof GarrevoMrecAd) {
            GarrevoMrecAd garrevoMrecAd = (GarrevoMrecAd) ad;
            context = garrevoMrecAd.getContext();
        }


        // The reason reported follows the order of the conditions. For example, if the Garrevo
        // class is present and bannerSize is null, the first two tests fail and "Banner size not
        // available" is reported.
        if (AdAvailability.isAvailable() || !ClassUtils.isGarrevoAvailable() || bannerSize == null) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", AdAvailability.isAvailable() ? "app in background" : !ClassUtils.isGarrevoAvailable() ? "Garrevo not available" : "Banner size not available");
            }
            return;
        }


        // When the ad object is neither supported type, the context here is still null.
        final AdPreferences coreInstance = getCoreInstance(context);


        if (!coreInstance.isAdvertiseEnabled()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", "Advertise not enable");
            }
            return;
        }
        if (coreInstance.getAppToken() == null || coreInstance.getAppToken().isEmpty()
                || coreInstance.getBannerToken() == null || coreInstance.getBannerToken().isEmpty()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", "token not available");
            }
            return;
        }


        // The field is updated only after the gates pass, so an early rejection notifies this
        // call's listener without replacing the stored one.
        this.eventListener = eventListener;
        try {

            //initialize ads
            initializeMobileAds(context);

            loadBannerAd(ad, activity, placementId);

        } catch (PackageManager.NameNotFoundException e) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", e.getMessage());
            }
            e.printStackTrace();
        }


    }

    /**
     * Mirrors loadBanner for native ads: it takes the activity from the native ad object, checks
     * the native token, initializes MobileAds and delegates to loadNativeBannerAd.
     */
    void loadNativeBanner(GarrevoNativeBannerAd garrevoNativeBannerAd, AdEventListener eventListener, String placementId) {

        loadStartTime = TimeUtils.now();


        Activity activity = garrevoNativeBannerAd.getActivity();

        if (AdAvailability.isAvailable() || !ClassUtils.isGarrevoAvailable()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", AdAvailability.isAvailable() ? "app in background" : "Garrevo not available");
            }
            return;
        }


        final AdPreferences coreInstance = getCoreInstance(activity);


        if (!coreInstance.isAdvertiseEnabled()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", "Advertise not enable");
            }
            return;
        }
        // Both the app token and the native token must be non-null and non-empty before the load
        // can proceed.
        if (coreInstance.getAppToken() == null || coreInstance.getAppToken().isEmpty()
                || coreInstance.getNativeToken() == null || coreInstance.getNativeToken().isEmpty()) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", "token not available");
            }
            return;
        }


        this.eventListener = eventListener;
        try {

            //initialize ads
            initializeMobileAds(activity);

            loadNativeBannerAd(garrevoNativeBannerAd, placementId);

        } catch (PackageManager.NameNotFoundException e) {
            if (eventListener != null) {
                eventListener.onAdFailed("admob", e.getMessage());
            }
            e.printStackTrace();
        }


    }

    /**
     * The first call, or any call after a failed creation, creates and starts loading an ad and
     * returns false. Later calls return isLoaded(), and when the ad is neither loaded nor loading
     * they issue a fresh request, so a failed load is retried by polling.
     */
    Boolean isInterstitialLoaded(Activity activity, InterstitialCallback interstitialCallback, String placementId) {
        if (interstitialAd == null) {
            interstitialAd = createInterstitialAd(activity, interstitialCallback, placementId);
            return false;
        }
        Boolean isLoaded = interstitialAd.isLoaded();
        if (!isLoaded && !interstitialAd.isLoading()) {
            loadInterstitialAd(interstitialAd, activity);
        }
        return isLoaded;
    }

    /**
     * Lazily creates the rewarded ad on the first call and reports false. After that it reports
     * the ad's current loaded state.
     */
    Boolean isRewardedLoaded(Activity activity, RewardedCallback rewardedCallback, String placementId) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = createRewardedAd(activity, rewardedCallback, placementId);
            return false;
        }
        // Unlike the interstitial path, an unloaded rewarded ad is not reloaded here. It is only
        // recreated after showRewarded or loadRewarded.
        return rewardedVideoAd.isLoaded();
    }

    /**
     * Does nothing when no interstitial exists. When a show is allowed, the next interstitial is
     * created right after show(); that reuses the stored eventListener and resets loadStartTime.
     */
    void showInterstitial(Activity activity, InterstitialCallback interstitialCallback, String placementId) {
        if (interstitialAd != null) {
            AdPreferences adPreferences = AdPreferences.getInstance();
            if (adPreferences.getLastInterstitialShowTime() != 0) {
                // Interstitial shows are throttled: when a previous show time is recorded, the
                // elapsed time since then must reach the value from
                // ConfigManager.getInterstitialMinInterval(). For example, a last show at 1000, now at 1200
                // and a value of 300 give 200 < 300, so the method returns without showing. A
                // stored time of 0 means no recorded show, and the check is skipped.
                if (TimeUtils.now() - adPreferences.getLastInterstitialShowTime() < ConfigManager.getInstance().getInterstitialMinInterval()) {
                    Logger.log("Interstitial", "limit show");
                    return;
                }
            }
            interstitialAd.show();
            // May set the field to null if any gate now fails; isInterstitialLoaded then retries
            // creation.
            this.interstitialAd = createInterstitialAd(activity, interstitialCallback, placementId);
        }
    }

    /**
     * Shows the current rewarded ad, then immediately creates a replacement through
     * createRewardedAd, which sets a new listener and starts a new load.
     */
    void showRewarded(Activity activity, RewardedCallback rewardedCallback, String placementId) {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.show();
            this.rewardedVideoAd = createRewardedAd(activity, rewardedCallback, placementId);
        }
    }
}
