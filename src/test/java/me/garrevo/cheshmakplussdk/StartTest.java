/*
 * Checks how the library starts. GarrevoPlus.with must reject null and return one instance with
 * the stored config applied. A repeated test-mode broadcast must start one extra config fetch. Ads
 * must load only under a started activity, and a gdpr config must set the consent flags. Server
 * traffic is counted by substring with count.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import adserver.AdServer;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.GarrevoPlus;
import me.garrevo.cheshmakplussdk.core.utils.AdDebugSettings;
import me.garrevo.cheshmakplussdk.advertise.GarrevoInterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  private static final String INTERSTITIAL = "{\"networks\":{\"gads\":{\"acs\":[{\"a\":\"app-1\","
      + "\"in\":[{\"id\":\"in-unit\",\"tname\":\"main\"}]}]}},"
      + "\"types\":{\"in\":{\"mxt\":60000,\"order\":[{\"name\":\"admob\",\"tname\":\"main\"}]}}}";

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  @Test
  public void withReturnsTheInstanceWithTheStoredConfigApplied() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    try {
      // with(null) must throw IllegalArgumentException; any other outcome reaches fail.
      GarrevoPlus.with(null);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    String stored = "{\"types\":{\"bn\":{\"mxt\":1234}}}";
    // The served and stored configs are the same, so the banner mxt stays 1234 whichever one is
    // applied last.
    TestSupport.serve(stored);
    AdPreferences.init(app);
    ConfigManager.getInstance().setRemoteConfig(stored);

    GarrevoPlus instance = GarrevoPlus.with(app);

    assertNotNull(instance);
    assertSame(instance, GarrevoPlus.with(app));
    assertEquals(1234, ConfigManager.getInstance().getBannerTimeout());
    // Lets the fetch that with started finish, so that it does not land in a later test.
    TestSupport.awaitConfig(stored);
  }

  @Test
  public void broadcastTurnsTestModeOnAndStartsTheSyncOnce() throws Exception {
    AdServer server = TestSupport.start("{}");
    Application app = RuntimeEnvironment.getApplication();
    // Counted first, because start has already fetched the config.
    int fetches = count(server, "GET /api/v1.0/config");

    app.sendBroadcast(new Intent("com.andrx.manager.control.mode").putExtra("mode", true));
    // The same broadcast twice; only one extra fetch may follow.
    app.sendBroadcast(new Intent("com.andrx.manager.control.mode").putExtra("mode", true));
    TestSupport.idle(10);

    assertTrue(GarrevoPlus.isTestMode());
    TestSupport.waitFor(() -> count(server, "GET /api/v1.0/config") == fetches + 1);
    // After the first extra fetch, a 200 ms wait checks that no second one arrives.
    Thread.sleep(200);
    assertEquals(fetches + 1, count(server, "GET /api/v1.0/config"));
  }

  @Test
  public void adsLoadOnlyWhileAnActivityIsInTheForeground() throws Exception {
    AdServer server = TestSupport.start(INTERSTITIAL);
    // Built but not set up, so this activity never reaches the foreground.
    Activity notStarted = Robolectric.buildActivity(Activity.class).get();
    GarrevoInterstitialAd refused = new GarrevoInterstitialAd(notStarted);
    TestSupport.idle(100);
    assertFalse(refused.isLoaded());
    // The refusal reaches the server as a line with msg "app in background".
    TestSupport.waitFor(() -> count(server, "\"msg\":\"app in background\"") > 0);

    Activity started = Robolectric.buildActivity(Activity.class).setup().get();
    GarrevoInterstitialAd loaded = new GarrevoInterstitialAd(started);
    TestSupport.idle(100);
    assertTrue(loaded.isLoaded());
  }

  @Test
  public void gdprNotAcceptedSetsTheConsentFlags() throws Exception {
    TestSupport.start("{\"gdpr\":{\"a\":false},\"db\":true}");
    TestSupport.idle(2000);

    assertTrue(AdDebugSettings.nonPersonalizedAds);
    assertTrue(AdDebugSettings.consentRestricted);
    assertTrue(AdDebugSettings.optOut);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("npa true"));
  }

  /**
   * Matches text anywhere in a line, so request lines and event lines both count.
   */
  static int count(AdServer server, String text) {
    int n = 0;
    for (String line : server.received()) {
      if (line.contains(text)) {
        n++;
      }
    }
    return n;
  }
}
