/*
 * Runs the rewarded ad once on each of admob, al and vn, each after a fresh Waterfall.start. It
 * checks the callback counts and the rw events the server took.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import me.garrevo.cheshmakplussdk.advertise.GarrevoRewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  @Test
  public void loadsShowsRewardsAndReportsOnEachNetwork() throws Exception {
    for (String network : Waterfall.NETWORK_NAMES) {
      Activity activity = Waterfall.start(Waterfall.config("rw", network + ":main"));
      Waterfall.Calls calls = new Waterfall.Calls();
      GarrevoRewardedAd ad = new GarrevoRewardedAd(activity, calls);
      TestSupport.idle(1000);
      assertEquals(network, List.of("loaded"), calls.list);
      assertTrue(network, ad.isLoaded());
      ad.show();
      TestSupport.idle(1000);
      // Compares counts, not order: opened, rewarded and closed once each, and loaded twice, the
      // second from the reload after the show.
      assertEquals(network, List.of(1, 1, 1, 2), List.of(calls.count("opened"),
          calls.count("rewarded"), calls.count("closed"), calls.count("loaded")));
      // Events reach the server after the looper steps, so this polls until all three are there.
      TestSupport.waitFor(() -> Waterfall.sequence("rw").size() >= 3);
      String loaded = "latency:" + network + ":true";
      // For al, the sequence is latency:al:true, show:al, latency:al:true; Waterfall.sequence
      // appends the sc value only to lines that have one.
      assertEquals(network, List.of(loaded, "show:" + network, loaded), Waterfall.sequence("rw"));
    }
  }
}
