package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import me.garrevo.cheshmakplussdk.advertise.GarrevoBannerAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoInterstitialAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoRewardedAd;
import me.garrevo.cheshmakplussdk.eventlib.core.config.ConfigHolder;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallbackTest {

  /**
   * Every format whose fallback runs through one order and one timeout.
   */
  private static final String[] FORMATS = {"bn", "in", "rw"};

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  // Makes the format's ad with the callback.
  private static Object load(String format, Activity activity, Waterfall.Calls calls) {
    // The ad starts loading when built; the banner's callback is set right after, before the
    // looper runs.
    switch (format) {
      case "bn":
        GarrevoBannerAd banner = new GarrevoBannerAd(activity);
        banner.setCallback(calls);
        return banner;
      case "in":
        return new GarrevoInterstitialAd(activity, calls);
      default:
        return new GarrevoRewardedAd(activity, calls);
    }
  }

  @Test
  public void failedProvidersHandOnInOrderThenToTheSampledOutOnes() throws Exception {
    for (String format : FORMATS) {
      // A unit name the config lacks, an unknown network, an entry without a token; the one entry
      // that loads is sampled out (p 0), so it comes last.
      Activity activity = Waterfall.start(Waterfall.config(format, "admob:main:0", "admob:none",
          "xx:main", "vn"));
      Waterfall.Calls calls = new Waterfall.Calls();
      load(format, activity, calls);
      TestSupport.idle(3000);
      assertEquals(format, List.of("loaded"), calls.list);
      // The last latency is posted on the tracker thread, so the test waits for it before checking
      // the whole sequence.
      TestSupport.waitFor(() -> Waterfall.sequence(format).contains("latency:admob:true"));
      // Each failed provider reports latency false in order, and the sampled-out admob comes last
      // with true.
      assertEquals(format, List.of("latency:admob:false", "latency:xx:false", "latency:vn:false",
          "latency:admob:true"),
          Waterfall.sequence(format));
    }
  }

  @Test
  public void failureComesOnceAllHaveFailedOrTheTimeoutHasPassed() throws Exception {
    for (String format : FORMATS) {
      Activity activity =
          Waterfall.start(Waterfall.config(format, "admob:none", "xx:main", "vn", "admob:empty"));
      Waterfall.Calls calls = new Waterfall.Calls();
      load(format, activity, calls);
      TestSupport.idle(3000);
      // One failed callback in all, not one per provider.
      assertEquals(format, List.of("failed"), calls.list);

      // An entry listed twice, sampled in and sampled out, is tried once.
      activity = Waterfall.start(Waterfall.settings(format, "\"mxt\":100,"
          + Waterfall.order("xx:main", "xx:main:0")));
      calls = new Waterfall.Calls();
      load(format, activity, calls);
      TestSupport.idle(3000);
      assertEquals(format, List.of("failed"), calls.list);

      // Each network answers after this timeout of 0 ms: AppLovin waits 500 ms (banners 1500 ms),
      // Vungle loads after its start.
      for (String network : new String[] {"al", "vn"}) {
        activity = Waterfall.start(Waterfall.settings(format, "\"mxt\":0,"
            + Waterfall.order(network + ":main")));
        calls = new Waterfall.Calls();
        Object ad = load(format, activity, calls);
        TestSupport.idle(3000);
        // Still one failure, even though the network answers after the timeout.
        assertEquals(format + network, List.of("failed"), calls.list);
        // An AppLovin banner that answers late is not put into the timed-out banner.
        if (ad instanceof GarrevoBannerAd && network.equals("al")) {
          // The late AppLovin banner adds no child view.
          assertEquals(network, 0, ((GarrevoBannerAd) ad).getChildCount());
        }
      }
    }
  }

  // A new config restarts the ad: its own order and timeout, the app told again after a timeout.
  @Test
  public void refreshLoadsTheNewOrderWithItsOwnTimeout() throws Exception {
    for (String format : new String[] {"in", "rw"}) {
      // AppLovin answers after 500 ms, past the first timeout; Vungle at once.
      Activity activity = Waterfall.start(Waterfall.settings(format, "\"mxt\":300,"
          + Waterfall.order("al:main")));
      Waterfall.Calls calls = new Waterfall.Calls();
      load(format, activity, calls);
      // After 1000 ms the 300 ms timeout has already failed the first load.
      TestSupport.idle(1000);
      ConfigHolder.getInstance().setConfig(new JSONObject(Waterfall.settings(format, "\"mxt\":300,"
          + Waterfall.order("vn:main"))));
      TestSupport.idle(100);
      // The refresh loads Vungle and tells the app, after its earlier failure.
      assertEquals(format, List.of("failed", "loaded"), calls.list);
      ConfigHolder.getInstance().setConfig(new JSONObject(Waterfall.config(format, "al:main")));
      TestSupport.idle(1000);
      // Each refresh loads again and tells the app again, so loaded comes twice.
      assertEquals(format, List.of("failed", "loaded", "loaded"), calls.list);
    }
  }
}
