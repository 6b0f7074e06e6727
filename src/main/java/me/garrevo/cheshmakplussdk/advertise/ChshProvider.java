/*
 * Loads the SDK's own web ads into a WebView whose page reports through a WebViewHandler bound as
 * a JavaScript interface. For a banner, setAttributes may set a size, and load requests the page.
 * onBannerLoaded later moves the WebView into the GarrevoBannerAd. For an interstitial, load
 * prepares a WebView that show places in a full-screen Dialog. The page's close call returns
 * through an AdCloseCallback that dismisses the Dialog on the main thread. Each instance holds one
 * WebView at a time, and every load replaces it.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import me.garrevo.cheshmakplussdk.R;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.TimeUtils;
import me.garrevo.cheshmakplussdk.eventlib.EventTracker;

/**
 * The SDK's own web ads (chsh), banner and interstitial. The ad server's page runs in a WebView
 * and reports through WebViewHandler, which the page reaches as window.GarrevoAd
 * (e.g. GarrevoAd.onAdLoaded('{"id":"1"}'), GarrevoAd.close()).
 */
public class ChshProvider {

    // The name under which the page finds WebViewHandler.
    private static final String JS_INTERFACE = "GarrevoAd";

    // Set to true by GarrevoInterstitialAd when the page reports loaded.
    boolean loaded = false;

    /**
     * Null unless the XML gave a non-empty banner_size; when set, it is added to the banner URL.
     */
    private String bannerSize;
    /**
     * Shared by the banner and interstitial paths of this instance; each load replaces it.
     */
    private WebView webView;
    private Dialog dialog;
    private InterstitialCallback interstitialCallback;
    private AdEventListener eventListener;
    /**
     * Main-looper handler through which all page-triggered view changes run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ChshProvider() {
    }

    void setAttributes(AttributeSet attributeSet, Context context) {
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.GarrevoBannerAd);
        String size = array.getString(R.styleable.GarrevoBannerAd_banner_size);
        array.recycle();
        // An empty value counts as absent and leaves any earlier size in place.
        if (size != null && !size.equals(""))
            bannerSize = size;
    }

    // Banner: the page is asked for with f=bn and, when the XML gave one, size=<banner_size>.
    void load(AttributeSet attributeSet, GarrevoBannerAd bannerAd, AdEventListener listener, Activity activity) {
        // The activity may be null, as for a banner from XML; the banner's own context is used
        // then.
        Context context = activity != null ? activity : bannerAd.getContext();
        String url = EventTracker.getInstance().getBaseUrl() + "ad?f=bn";
        if (bannerSize != null) {
            // Uri.encode escapes the value, e.g. "a b" becomes "a%20b".
            url += "&size=" + Uri.encode(bannerSize);
        }
        webView = createWebView(context, bannerAd, listener, null, true);
        // Not attached yet; onBannerLoaded adds it once the page reports loaded.
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        webView.loadUrl(url);
    }

    // Called when the page reports loaded, on the JavaScript thread: the view work goes to the main thread.
    void onBannerLoaded(final GarrevoBannerAd bannerAd) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A page that loads after the banner has been marked failed is dropped.
                if (bannerAd.isFailed() || webView == null) {
                    return;
                }
                // Clears earlier content so only this WebView remains in the banner.
                bannerAd.removeAllViews();
                bannerAd.addView(webView);
            }
        });
    }

    // Interstitial: the page is asked for with f=in.
    void load(Activity activity, InterstitialCallback callback, AdEventListener listener) {
        this.interstitialCallback = callback;
        this.eventListener = listener;
        // The page calls close off the main thread, so dismissal is posted to the handler.
        AdCloseCallback closeCallback = new AdCloseCallback() {
            @Override
            public void onAdClosed() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeInterstitial();
                    }
                });
            }
        };
        // Stays detached until show puts it into the dialog.
        webView = createWebView(activity, callback, listener, closeCallback, false);
        webView.loadUrl(EventTracker.getInstance().getBaseUrl() + "ad?f=in");
    }

    boolean isLoaded(Activity activity, InterstitialCallback callback) {
        return loaded;
    }

    void show(Activity activity, InterstitialCallback callback) {
        // Before the page has reported loaded, show does nothing and sends no callback.
        if (!loaded || webView == null) {
            return;
        }
        // The callback given to show replaces the one from load, so the close event goes to it.
        this.interstitialCallback = callback;
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        // Only the page's close button closes the ad.
        dialog.setCancelable(false);
        dialog.show();

        if (callback != null) {
            callback.onAdOpened();
        }
        if (eventListener != null) {
            eventListener.onAdShown("chsh");
        }
        // Recorded after the dialog is up; these are the values the adapters' show methods compare
        // with the minimum interval.
        AdPreferences preferences = AdPreferences.init(activity);
        preferences.setInterstitialShowCount(preferences.getInterstitialShowCount() + 1);
        preferences.setLastInterstitialShowTime(TimeUtils.now());
    }

    private void closeInterstitial() {
        // A second close finds dialog null and is ignored.
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
        // Reset so the same page cannot be shown again until the next load reports loaded.
        loaded = false;
        if (interstitialCallback != null) {
            interstitialCallback.onAdClosed();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private WebView createWebView(Context context, Object callback, AdEventListener listener,
                                  AdCloseCallback closeCallback, boolean isBanner) {
        WebView view = new WebView(context);
        view.getSettings().setJavaScriptEnabled(true);
        // Each WebView gets its own handler; callback is an InterstitialCallback or a
        // GarrevoBannerAd, and isBanner tells the handler which one.
        view.addJavascriptInterface(new WebViewHandler(context, view, callback, listener, closeCallback, isBanner), JS_INTERFACE);
        return view;
    }
}
