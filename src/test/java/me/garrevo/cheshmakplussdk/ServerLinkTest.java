/*
 * Checks the link to the ad server. A config fetched after GarrevoPlus.with must reach an
 * interstitial made in onCreate before the config existed. Latency, click and show events from a
 * banner and an interstitial must arrive at the server. received matches the server's lines, each
 * event being "event " followed by its JSON.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import adserver.AdServer;
import me.garrevo.cheshmakplussdk.advertise.GarrevoBannerAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoInterstitialAd;
import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.GarrevoPlus;
import me.garrevo.cheshmakplussdk.eventlib.core.config.ConfigHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

  /**
   * The bn order starts with a network named none, which fails with the msg awaited below, so the
   * banner falls through to admob; in has only admob.
   */
  private static final String CONFIG = "{\"networks\":{\"gads\":{\"acs\":[{\"a\":\"app-1\","
      + "\"b\":[{\"id\":\"bn-unit\",\"tname\":\"main\"}],\"in\":[{\"id\":\"in-unit\",\"tname\":\"main\"}]}]}},"
      + "\"types\":{\"in\":{\"mxt\":60000,\"order\":[{\"name\":\"admob\",\"tname\":\"main\"}]},"
      + "\"bn\":{\"mxt\":60000,\"order\":[{\"name\":\"none\",\"tname\":\"x\"},{\"name\":\"admob\",\"tname\":\"main\"}]}}}";

  // An activity that makes its interstitial in onCreate, as an app does.
  public static class AdActivity extends Activity {
    GarrevoInterstitialAd interstitial;
    /**
     * Starts as an empty object, so the assertNull below shows that onCreate ran and read a null
     * config.
     */
    JSONObject configAtCreate = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      configAtCreate = ConfigHolder.getInstance().getConfig();
      interstitial = new GarrevoInterstitialAd(this);
    }
  }

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  @Test
  public void fetchedConfigIsAppliedAndStartsTheAdsMadeBeforeIt() throws Exception {
    // Unlike TestSupport.start, serve does not wait, so the activity below is created before the
    // fetch has landed.
    TestSupport.serve(CONFIG);
    GarrevoPlus.with(RuntimeEnvironment.getApplication());
    AdActivity activity = Robolectric.buildActivity(AdActivity.class).setup().get();
    assertNull(activity.configAtCreate);

    // Runs the looper until ConfigHolder's config equals CONFIG once both are normalized as JSON;
    // the 100 ms idle then lets the waiting interstitial load.
    TestSupport.awaitConfig(CONFIG);
    TestSupport.idle(100);

    // The in type's mxt of 60000 becomes the interstitial timeout.
    assertEquals(60000, ConfigManager.getInstance().getInterstitialTimeout());
    assertTrue(activity.interstitial.isLoaded());
  }

  @Test
  public void latencyShowAndClickEventsReachTheServer() throws Exception {
    AdServer server = TestSupport.start(CONFIG);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    GarrevoBannerAd banner = new GarrevoBannerAd(activity);
    GarrevoInterstitialAd interstitial = new GarrevoInterstitialAd(activity);
    TestSupport.idle(100);
    // The banner's first child is the admob view loaded after none failed; clicking it should send
    // the click event awaited below.
    banner.getChildAt(0).performClick();
    interstitial.show();
    TestSupport.idle(100);

    // The failed entry reports sc false and carries its tname x as tkn; each event is polled
    // because it may reach the server only after several looper steps.
    TestSupport.waitFor(() -> received(server, "latency", "none", "bn",
        "sc", false, "msg", "the network name is not available", "tkn", "x"));
    TestSupport.waitFor(() -> received(server, "latency", "admob", "bn", "sc", true, "tkn", "main"));
    TestSupport.waitFor(() -> received(server, "click", "admob", "bn", "tkn", "main"));
    TestSupport.waitFor(() -> received(server, "latency", "admob", "in", "sc", true, "tkn", "main"));
    TestSupport.waitFor(() -> received(server, "show", "admob", "in", "tkn", "main"));
  }

  // True once the server took such an event; data holds its key, value pairs, and a latency has its "lt".
  private static boolean received(AdServer server, String name, String network, String format, Object... data) {
    for (String line : server.received()) {
      if (!line.startsWith("event ")) {
        continue;
      }
      try {
        // Drops the six characters of the "event " prefix.
        JSONObject event = new JSONObject(line.substring(6));
        JSONObject values = event.getJSONObject("data");
        // A latency event must also carry lt in its data, whatever pairs are given.
        boolean match = name.equals(event.optString("event")) && network.equals(event.getString("network"))
            && format.equals(event.getString("format")) && (!name.equals("latency") || values.has("lt"));
        // Pairs such as "sc", true, "tkn", "main" require data.sc to equal Boolean true and
        // data.tkn to equal "main"; a missing key gives null from opt, and the pair fails.
        for (int i = 0; i < data.length; i += 2) {
          match &= data[i + 1].equals(values.opt((String) data[i]));
        }
        if (match) {
          return true;
        }
      } catch (JSONException e) {
        // A line that is not valid JSON fails the test instead of being skipped.
        throw new AssertionError(e);
      }
    }
    return false;
  }
}
