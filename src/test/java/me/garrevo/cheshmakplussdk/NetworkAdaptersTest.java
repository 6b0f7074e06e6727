/*
 * Drives the Unity, IronSource and Chartboost paths through the public ad classes. start builds
 * one config whose bn, in and rw types share an order, and keeps the activity that every check
 * helper uses. Each helper builds an ad, runs the main looper, and compares the callback log.
 * awaitEvent polls the events that the server took since that start.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSourceBannerView;
import com.unity3d.ads.banners.BannerView;

import java.util.List;

import me.garrevo.cheshmakplussdk.advertise.GarrevoBannerAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoInterstitialAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoRewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unity (un), IronSource (is) and Chartboost (ch) through the public ad classes. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptersTest {

  /**
   * Unity has a placement for each of bn, in and rw, while IronSource and Chartboost have only
   * account keys; no AdMob, AppLovin or Vungle account is given.
   */
  private static final String ACCOUNTS = "\"networks\":{\"un\":{\"acs\":[{\"gId\":\"game-1\","
      + "\"bn\":{\"pid\":\"un-bn\"},\"in\":{\"pid\":\"un-in\"},\"rw\":{\"pid\":\"un-rw\"}}]},"
      + "\"is\":{\"acs\":[{\"appKey\":\"is-key\"}]},\"ch\":{\"acs\":[{\"appId\":\"ch-id\",\"appS\":\"ch-sig\"}]}}";
  // Unity without a rewarded placement, no IronSource key, Chartboost without its signature.
  private static final String PARTIAL_ACCOUNTS = "\"networks\":{\"un\":{\"acs\":[{\"gId\":\"game-1\"}]},"
      + "\"ch\":{\"acs\":[{\"appId\":\"ch-id\"}]}}";

  /**
   * Set by start, so each test must call start before any check helper.
   */
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  // The same order for banner, interstitial and rewarded; "dl" is the interstitial minimum interval.
  private void start(String networks, String... order) throws Exception {
    // For start(ACCOUNTS, "un") this gives {"mxt":60000,"dl":60000,"order":[{"name":"un"}]}; with
    // no tname part, Waterfall.order writes only the name.
    String type = "{\"mxt\":60000,\"dl\":60000," + Waterfall.order(order) + "}";
    // The same type object is placed under bn, in and rw, so one order serves all three formats.
    activity = Waterfall.start("{" + networks + ",\"types\":{\"bn\":" + type + ",\"in\":" + type
        + ",\"rw\":" + type + "}}");
  }

  @Test
  public void unityServesBannerInterstitialRewarded() throws Exception {
    start(ACCOUNTS, "un");
    checkBanner(BannerView.class);
    checkInterstitial("un");
    checkRewarded("un");
  }

  @Test
  public void ironSourceServesBannerInterstitialRewarded() throws Exception {
    start(ACCOUNTS, "is");
    checkBanner(IronSourceBannerView.class);
    checkInterstitial("is");
    checkRewarded("is");
  }

  @Test
  public void chartboostServesInterstitialRewarded() throws Exception {
    start(ACCOUNTS, "ch");
    checkInterstitial("ch");
    checkRewarded("ch");
  }

  // A missing account, or a banner size the network lacks, fails with its message and the ad
  // moves on to the next network.
  @Test
  public void refusalsFallThroughWithTheirMessage() throws Exception {
    // With every network refusing, each refusal passes the ad to the next entry, and the rewarded
    // ad reports one failure only after the last entry.
    start(PARTIAL_ACCOUNTS, "un", "is", "ch");
    Waterfall.Calls calls = new Waterfall.Calls();
    new GarrevoRewardedAd(activity, calls);
    // banner_size "5" comes in as an XML attribute; the banner has no callback, so its refusals
    // show only in the server events checked below.
    new GarrevoBannerAd(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.banner_size, "5").build());
    TestSupport.idle(100);
    assertEquals(List.of("failed"), calls.list);
    for (String network : new String[] {"un", "is", "ch"}) {
      // Each rw latency event carries the refusal text in msg; awaitEvent runs the looper until a
      // matching line arrives or 10 s pass.
      awaitEvent("latency", network, "rw", "\"msg\":\"token not available\"");
    }
    for (String network : new String[] {"un", "is"}) {
      awaitEvent("latency", network, "bn", "\"msg\":\"Banner size not available\"");
    }
  }

  /**
   * The banner's first child must be the network's own view class, which ties the load to the one
   * network in the order.
   */
  private void checkBanner(Class<?> networkView) {
    Waterfall.Calls calls = new Waterfall.Calls();
    GarrevoBannerAd banner = new GarrevoBannerAd(activity);
    banner.setCallback(calls);
    TestSupport.idle(100);
    assertEquals(List.of("loaded"), calls.list);
    assertTrue(banner.isLoaded);
    assertTrue(networkView.isInstance(banner.getChildAt(0)));
  }

  // The network loads the next ad once one has been shown; a second show within the minimum
  // interval does not show it.
  private void checkInterstitial(String network) throws Exception {
    Waterfall.Calls calls = new Waterfall.Calls();
    GarrevoInterstitialAd ad = new GarrevoInterstitialAd(activity, calls);
    TestSupport.idle(100);
    assertTrue(ad.isLoaded());
    ad.show();
    TestSupport.idle(100);
    // awaitEvent runs the looper without moving its clock, until the show event has reached the
    // server.
    awaitEvent("show", network, "in", "");
    assertTrue(ad.isLoaded());
    ad.show();
    TestSupport.idle(100);
    // First show: opened and closed, then loaded from the reload. The second show adds nothing,
    // because dl of 60000 ms has not passed in 200 ms of looper time.
    assertEquals(List.of("loaded", "opened", "closed", "loaded"), calls.list);
  }

  private void checkRewarded(String network) throws Exception {
    Waterfall.Calls calls = new Waterfall.Calls();
    GarrevoRewardedAd ad = new GarrevoRewardedAd(activity, calls);
    TestSupport.idle(100);
    assertTrue(ad.isLoaded());
    ad.show();
    TestSupport.idle(100);
    // A rewarded show reports opened, rewarded and closed, then loaded from the reload; no second
    // show is tried here.
    assertEquals(List.of("loaded", "opened", "rewarded", "closed", "loaded"), calls.list);
    assertTrue(ad.isLoaded());
    awaitEvent("show", network, "rw", "");
  }

  private static void awaitEvent(String event, String network, String format, String text) throws Exception {
    // An empty text is contained in any line, so show events only need the event, network and
    // format to match.
    TestSupport.waitFor(() -> Waterfall.events(event, network, format).stream().anyMatch(l -> l.contains(text)));
  }
}
