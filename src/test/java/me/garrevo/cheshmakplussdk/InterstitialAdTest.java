/*
 * Robolectric tests of interstitials on each network in Waterfall.NETWORK_NAMES. The first test
 * loads, shows and reloads an ad and checks the latency and show events that are sent. Two further
 * tests check a frequency cap and a minimum interval. With each limit, only the first of two shows
 * may open.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import me.garrevo.cheshmakplussdk.advertise.GarrevoInterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  @Test
  public void loadsShowsAndReportsOnEachNetwork() throws Exception {
    for (String network : Waterfall.NETWORK_NAMES) {
      Activity activity = Waterfall.start(Waterfall.config("in", network + ":main"));
      Waterfall.Calls calls = new Waterfall.Calls();
      GarrevoInterstitialAd ad = new GarrevoInterstitialAd(activity, calls);
      TestSupport.idle(1000);
      assertEquals(network, List.of("loaded"), calls.list);
      assertTrue(network, ad.isLoaded());
      ad.show();
      TestSupport.idle(1000);
      // The network loads the next ad once one has been shown.
      assertEquals(network, List.of("loaded", "opened", "closed", "loaded"), calls.list);
      // Events are posted on a background thread, so the test waits until three have arrived
      // before comparing them.
      TestSupport.waitFor(() -> Waterfall.sequence("in").size() >= 3);
      String loaded = "latency:" + network + ":true";
      // A true latency event for each load, with the show event between them, in that order.
      assertEquals(network, List.of(loaded, "show:" + network, loaded), Waterfall.sequence("in"));
    }
  }

  // Per network, once the limit of the round before has passed: a show opens the ad, and a second
  // show, with the next ad loaded, is blocked.
  private static void showTwiceOnEachNetwork(String limit) throws Exception {
    for (String network : Waterfall.NETWORK_NAMES) {
      Thread.sleep(1000);
      Activity activity = Waterfall.start(Waterfall.settings("in", "\"mxt\":60000," + limit + ","
          + Waterfall.order(network + ":main")));
      Waterfall.Calls calls = new Waterfall.Calls();
      GarrevoInterstitialAd ad = new GarrevoInterstitialAd(activity, calls);
      TestSupport.idle(1000);
      ad.show();
      TestSupport.idle(1000);
      // The next ad is loaded, so if the second show is blocked, the limit is the cause and not a
      // missing ad.
      assertTrue(network, ad.isLoaded());
      ad.show();
      TestSupport.idle(1000);
      // Only one "opened" across both shows.
      assertEquals(network, 1, calls.count("opened"));
    }
  }

  @Test
  public void frequencyCapBlocksShowsWithinItsWindow() throws Exception {
    // p is the window in ms and c the number of shows allowed in it: one show per second.
    showTwiceOnEachNetwork("\"fqc\":{\"p\":1000,\"c\":1}");
  }

  @Test
  public void minimumIntervalBlocksShowsOnEachNetwork() throws Exception {
    // dl makes 1000 ms the shortest gap allowed between shows.
    showTwiceOnEachNetwork("\"dl\":1000");
  }
}
