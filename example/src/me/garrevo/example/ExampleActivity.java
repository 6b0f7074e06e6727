/*
 * Builds a demo screen that places one ad of each kind and logs every callback they make. onCreate
 * inflates the layout and hooks a Reporter onto the banner that inflation created. It then adds a
 * code-built MREC to its container and requests a native ad into another container. The
 * interstitial and rewarded objects are created at once, so the two buttons can later log isLoaded
 * and call show. All Reporter output goes to TAG, which ExampleRun reads back from Robolectric's
 * log.
 */
package me.garrevo.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import me.garrevo.cheshmakplussdk.R;
import me.garrevo.cheshmakplussdk.advertise.BannerCallback;
import me.garrevo.cheshmakplussdk.advertise.GarrevoBannerAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoInterstitialAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoMrecAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoNativeBannerAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoRewardedAd;
import me.garrevo.cheshmakplussdk.advertise.InterstitialCallback;
import me.garrevo.cheshmakplussdk.advertise.MrecCallback;
import me.garrevo.cheshmakplussdk.advertise.NativeBannerCallback;
import me.garrevo.cheshmakplussdk.advertise.RewardedCallback;

// The example screen: a banner from XML, an MREC, a native ad, and buttons for the interstitial and
// the rewarded ad. Each ad logs what it did under the tag "Example".
public class ExampleActivity extends Activity {

  /**
   * Package-visible so that ExampleRun can filter Robolectric's captured log by this tag.
   */
  static final String TAG = "Example";
  GarrevoInterstitialAd interstitial;
  GarrevoRewardedAd rewarded;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before the findViewById calls, because the XML banner exists only once this layout
    // is inflated.
    setContentView(R.layout.example_activity);

    GarrevoBannerAd banner = findViewById(R.id.example_banner);
    banner.setCallback(new Reporter("banner"));

    GarrevoMrecAd mrec = new GarrevoMrecAd(this);
    mrec.setCallback(new Reporter("mrec"));
    ((ViewGroup) findViewById(R.id.example_mrec_container)).addView(mrec);

    // No reference is kept; the native ad gets the container and the item layout to fill, and its
    // own Reporter.
    new GarrevoNativeBannerAd(this, GarrevoNativeBannerAd.Token.A,
        (ViewGroup) findViewById(R.id.example_native_container), R.layout.example_native_ad, new Reporter("native"));

    interstitial = new GarrevoInterstitialAd(this, new Reporter("interstitial"));
    rewarded = new GarrevoRewardedAd(this, new Reporter("rewarded"));

    findViewById(R.id.example_show_interstitial).setOnClickListener(v -> {
      // Logging isLoaded first shows whether the click came before the ad was ready; show is
      // called either way.
      Log.i(TAG, "interstitial: loaded " + interstitial.isLoaded());
      interstitial.show();
    });
    findViewById(R.id.example_show_rewarded).setOnClickListener(v -> {
      Log.i(TAG, "rewarded: loaded " + rewarded.isLoaded());
      rewarded.show();
    });
  }

  // Logs each callback of one ad.
  static class Reporter implements BannerCallback, MrecCallback, NativeBannerCallback, InterstitialCallback,
      RewardedCallback {

    /**
     * Prefix for each logged line, e.g. "mrec: loaded".
     */
    private final String ad;

    Reporter(String ad) {
      this.ad = ad;
    }

    private void report(String what) {
      Log.i(TAG, ad + ": " + what);
    }

    /**
     * One method serves the banner, MREC, native and interstitial callbacks, since those four
     * interfaces declare identical signatures.
     */
    @Override
    public void onAdLoaded() {
      report("loaded");
    }

    @Override
    public void onAdFailedToLoad() {
      report("failed to load");
    }

    @Override
    public void onAdOpened() {
      report("opened");
    }

    @Override
    public void onAdClosed() {
      report("closed");
    }

    /**
     * The rewarded interface has its own method names, mapped to the same words so every ad logs
     * alike.
     */
    @Override
    public void onRewardedVideoAdOpened() {
      report("opened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
      report("closed");
    }

    @Override
    public void onRewarded() {
      report("rewarded");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad() {
      report("failed to load");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
      report("loaded");
    }
  }
}
