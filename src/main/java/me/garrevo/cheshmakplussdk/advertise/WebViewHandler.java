/*
 * Bridge object whose @JavascriptInterface methods a page in a WebView calls to report ad load,
 * failure, click and close. The page can also use it to show a text dialog, query device and SDK
 * details, and hand off actions, parallel loads and events. Load results go to the app-facing
 * callback, whose runtime type decides the notification, and to an internal AdEventListener tagged
 * "chsh". The constructors differ only in which collaborators they set; unset ones stay null, and
 * the calls that need them are skipped.
 */
package me.garrevo.cheshmakplussdk.advertise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import me.garrevo.cheshmakplussdk.core.GarrevoPlus;
import me.garrevo.cheshmakplussdk.core.SdkVersion;
import me.garrevo.cheshmakplussdk.core.action.ActionHandler;
import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.core.network.ParallelLoader;
import me.garrevo.cheshmakplussdk.core.utils.DeviceInfo;
import me.garrevo.cheshmakplussdk.eventlib.EventTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewHandler implements AdInterface {

    Context context;
    AdCloseCallback closeCallback;
    /**
     * Boxed flag; null, left by the shorter constructors, counts as not a banner in sendEvent.
     */
    Boolean isBanner;
    /**
     * Expected to be an InterstitialCallback or a GarrevoBannerAd; onAdLoaded dispatches on which
     * one it is.
     */
    private Object callback;
    private AdEventListener internalCallback;

    public WebViewHandler(Context context, Activity activity) {
        this.context = context;
    }

    public WebViewHandler(Context baseContext, View view, Object callback, AdEventListener internalCallback) {
        this.context = baseContext;
        this.callback = callback;
        this.internalCallback = internalCallback;
    }

    public WebViewHandler(Context baseContext, View view, Object callback, AdEventListener internalCallback, @Nullable AdCloseCallback closeCallback, Boolean isBanner) {
        this.context = baseContext;
        this.callback = callback;
        this.internalCallback = internalCallback;
        this.closeCallback = closeCallback;
        this.isBanner = isBanner;
    }


    /**
     * Notifies closeCallback when present; an exception from it is logged and not passed back to
     * the page.
     */
    @JavascriptInterface
    @Override
    public void close() {
        try {
            if (closeCallback != null) {
                closeCallback.onAdClosed();
            }
        } catch (Exception e) {
            Logger.debug("WebViewHandler", "close: ", e);
        }
    }

    @JavascriptInterface
    @Override
    public void alert(final String msg) {
        // The page calls in on the WebView's bridge thread; the dialog is made on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    alert(msg);
                }
            });
            return;
        }
        // Builds a title-less dialog showing the message centred in a scroll view with 30 px
        // padding, so long text can scroll.
        final Dialog dialog = new Dialog(context);
        // requestFeature must run before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(params);
        relativeLayout.setPadding(30, 30, 30, 30);
        ScrollView scroll = new ScrollView(context);
        TextView textView = new TextView(context);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        textView.setLayoutParams(params2);
        scroll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setText(msg);
        scroll.addView(textView);
        relativeLayout.addView(scroll);

        dialog.setContentView(relativeLayout);

        dialog.show();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * maps to false; other exceptions are not caught here.
     */
    @JavascriptInterface
    @Override
    public boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Notifies the app callback first, then parses jsonStr for internalCallback. Invalid JSON only
     * prints a stack trace, so the app callback has already fired while the internal one is
     * skipped; any other exception is logged.
     */
    @JavascriptInterface
    @Override
    public void onAdLoaded(String jsonStr) {
        try {
            Logger.debug("WebViewHandler", "ON ad loaded");
            if (callback != null) {
                Logger.debug("WebViewHandler", "callback is not null");
                if (callback instanceof InterstitialCallback) {
                    ((InterstitialCallback) callback).onAdLoaded();
                }
                if (callback instanceof GarrevoBannerAd) {
                    Logger.debug("WebViewHandler", "callback instance of banner");
                    if (((GarrevoBannerAd) callback).getBannerCallback() != null) {
                        Logger.debug("WebViewHandler", "callback is not null");
                        ((GarrevoBannerAd) callback).getBannerCallback().onAdLoaded();
                    }
                }
            }

            if (internalCallback != null) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonStr);
                    internalCallback.onAdLoaded("chsh", jsonObject);
                    Logger.debug("WebViewHandler", "internal callback called");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            Logger.debug("WebViewHandler", "exception in on Ad loaded", e);
        }
    }

    @JavascriptInterface
    @Override
    public void onAdFailedToLoad() {
        Logger.debug("WebViewHandler", "onAdFailedToLoad");
        if (internalCallback != null) {
            internalCallback.onAdFailed("chsh", "webView onAdFailedToLoad");
        }
    }

    /**
     * Reads the orientation from the application context's current configuration.
     */
    @JavascriptInterface
    @Override
    public boolean isLandscape() {
        return context.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Parses the JSON and builds an ActionHandler from it and the context; malformed JSON is
     * printed and dropped.
     */
    @JavascriptInterface
    @Override
    public void action(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            ActionHandler actionHandler = new ActionHandler(jsonObject, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwarded only when an internal callback exists; invalid JSON drops the click after printing
     * the error.
     */
    @JavascriptInterface
    @Override
    public void clicked(String jsonString) {
        if (internalCallback != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
                internalCallback.onAdClicked("chsh", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    @Override
    public int getGarrevoVersion() {
        return SdkVersion.getVersionNumber();
    }

    @JavascriptInterface
    @Override
    public int getGarrevoPlusVersion() {
        return GarrevoPlus.getGarrevoPlusVersionNumber();
    }

    @JavascriptInterface
    @Override
    public String getCarrierName() {
        return DeviceInfo.getCarrier(context);
    }

    /**
     * Expects a JSON array; a null string is ignored, and any string that does not parse as an
     * array is printed and dropped.
     */
    @JavascriptInterface
    @Override
    public void loadInParallel(String jsonString) {
        if (jsonString != null) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(jsonString);
                ParallelLoader parallelLoader = new ParallelLoader(jsonArray);
                parallelLoader.load();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tags the event "bn" only when isBanner is TRUE and "in" otherwise, including null; for
     * example, a handler built with the two-argument constructor reports "in".
     */
    @JavascriptInterface
    @Override
    public void sendEvent(String packageName, String jsonString) {
        if (jsonString == null) return;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            EventTracker.getInstance().sendEvent(packageName, "chsh", Boolean.TRUE.equals(isBanner) ? "bn" : "in", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
