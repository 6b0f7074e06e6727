/*
 * Checks the MREC and native banner ads against configs built by Waterfall. Each test starts the
 * library with one ad type set, builds the ad on a foreground activity, and runs the main looper.
 * It then reads the callbacks that a Waterfall.Calls log recorded.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import me.garrevo.cheshmakplussdk.advertise.GarrevoMrecAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoNativeBannerAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MrecNativeAdTest {

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  @Test
  public void mrecLoadsThroughAdMob() throws Exception {
    Activity activity = Waterfall.start(Waterfall.config("mr", "admob:main"));
    Waterfall.Calls calls = new Waterfall.Calls();
    GarrevoMrecAd mrec = new GarrevoMrecAd(activity);
    mrec.setCallback(calls);
    // Moves the looper clock 100 ms on, far below the 60 000 ms timeout that Waterfall.config
    // sets, so the load has to answer within the idle step.
    TestSupport.idle(100);
    assertEquals(List.of("loaded"), calls.list);
    assertTrue(mrec.isLoaded);
    // The loaded network view is placed inside the MREC view as its one child.
    assertEquals(1, mrec.getChildCount());
  }

  @Test
  public void anEntryListedTwiceFailsOnce() throws Exception {
    // Gives two entries, {name xx, tname main} and {name xx, tname main, p 0}, that name the same
    // unit; each ad must still report a single failure, not one per entry.
    String order = Waterfall.order("xx:main", "xx:main:0");
    Activity activity = Waterfall.start(Waterfall.settings("mr", "\"mxt\":100," + order));
    Waterfall.Calls calls = new Waterfall.Calls();
    new GarrevoMrecAd(activity).setCallback(calls);
    // The second start resets the library again, but the same calls log collects from both ads, so
    // the expected two failures are one per ad.
    activity = Waterfall.start(Waterfall.settings("nb", "\"mxt\":100," + order));
    new GarrevoNativeBannerAd(activity, new FrameLayout(activity), R.layout.native_ad, calls);
    TestSupport.idle(200);
    assertEquals(List.of("failed", "failed"), calls.list);
  }

  @Test
  public void nativeAdFillsTheAppLayoutWithTheTokensUnit() throws Exception {
    Activity activity = Waterfall.start(Waterfall.config("nb", "admob:main"));
    Waterfall.Calls calls = new Waterfall.Calls();
    FrameLayout container = new FrameLayout(activity);
    // Token.B picks the native unit named B in Waterfall's config, whose id gads-nb-b is what the
    // headline checked below must carry.
    new GarrevoNativeBannerAd(activity, GarrevoNativeBannerAd.Token.B, container,
        R.layout.native_ad, calls);
    TestSupport.idle(100);
    assertEquals(List.of("loaded"), calls.list);
    assertEquals(1, container.getChildCount());
    TextView headline = container.findViewById(R.id.garrevo_ad_headline);
    assertEquals("Headline gads-nb-b", headline.getText().toString());
  }
}
