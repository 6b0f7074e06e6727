/*
 * Robolectric tests that banners load through the waterfall. One banner is inflated from an XML
 * attribute set and loads through AdMob. Then, for each network in Waterfall.NETWORK_NAMES, a
 * banner built in code is tried, plus an XML-built one for every network except AdMob. Each banner
 * must end loaded with exactly one child view.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.garrevo.cheshmakplussdk.advertise.BannerCallback;
import me.garrevo.cheshmakplussdk.advertise.GarrevoBannerAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

  /**
   * One AdMob account whose banner unit is named main, and a banner type with a 5000 ms timeout
   * whose order names admob's main unit.
   */
  private static final String CONFIG = "{\"networks\":{\"gads\":{\"acs\":[{\"a\":\"app-1\","
      + "\"b\":[{\"id\":\"banner-unit\",\"tname\":\"main\"}]}]}},"
      + "\"types\":{\"bn\":{\"mxt\":5000,\"order\":[{\"name\":\"admob\",\"tname\":\"main\"}]}}}";

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  @Test
  public void xmlBannerWithSizeLoadsThroughAdMob() throws Exception {
    TestSupport.start(CONFIG);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    GarrevoBannerAd banner = new GarrevoBannerAd(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.banner_size, "0").build());
    final int[] loaded = {0};
    banner.setCallback(new BannerCallback() {
      @Override
      public void onAdLoaded() {
        loaded[0]++;
      }

      @Override
      public void onAdFailedToLoad() {
      }

      @Override
      public void onAdOpened() {
      }

      @Override
      public void onAdClosed() {
      }
    });
    TestSupport.idle(100);
    assertEquals(1, loaded[0]);
    assertTrue(banner.isLoaded);
    // The loaded network's ad view is added as the banner's only child.
    assertEquals(1, banner.getChildCount());
  }

  @Test
  public void bannerLoadsOnEachNetworkInCodeAndOnAppLovinAndVungleInXml() throws Exception {
    for (String network : Waterfall.NETWORK_NAMES) {
      Activity activity = Waterfall.start(Waterfall.config("bn", network + ":main"));
      // List.of is immutable, so it is copied into an ArrayList before the XML banner may be
      // added.
      List<GarrevoBannerAd> banners = new ArrayList<>(List.of(new GarrevoBannerAd(activity)));
      if (!network.equals("admob")) {
        banners.add(new GarrevoBannerAd(activity,
            Robolectric.buildAttributeSet().addAttribute(R.attr.banner_size, "0").build()));
      }
      Waterfall.Calls calls = new Waterfall.Calls();
      for (GarrevoBannerAd banner : banners) {
        banner.setCallback(calls);
      }
      TestSupport.idle(2000);
      // Expects one "loaded" per banner and nothing else; the network name serves as the failure
      // message.
      assertEquals(network, Collections.nCopies(banners.size(), "loaded"), calls.list);
      for (GarrevoBannerAd banner : banners) {
        assertEquals(network, 1, banner.getChildCount());
      }
    }
  }
}
