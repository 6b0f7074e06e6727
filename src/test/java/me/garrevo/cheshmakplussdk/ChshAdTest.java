/*
 * Robolectric tests for the chsh web ads. A shadow records the WebView that loaded a page, and the
 * test checks that page's URL and fetches the GarrevoAd JavaScript interface. It then drives the
 * ad by calling that interface from a separate thread. The tests check the banner and interstitial
 * callbacks, the view intent and dialog that page calls start, the full-screen dialog of the
 * interstitial, and the events and page fetches that reach AdServer. Because the server's log
 * fills in from a background thread, the tests poll it.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;
import me.garrevo.cheshmakplussdk.advertise.AdInterface;
import me.garrevo.cheshmakplussdk.advertise.BannerCallback;
import me.garrevo.cheshmakplussdk.advertise.GarrevoBannerAd;
import me.garrevo.cheshmakplussdk.advertise.GarrevoInterstitialAd;
import me.garrevo.cheshmakplussdk.advertise.InterstitialCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The own web ads (chsh). A WebView loads nothing under Robolectric, so the test makes the page's
 * calls through the JavaScript interface, on a thread of their own as a WebView does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChshAdTest.LastWebView.class)
public class ChshAdTest {

  /**
   * chsh is the only provider and the timeout is 60 s, so the page's calls come well before any
   * failure.
   */
  private static final String BANNER =
      "{\"types\":{\"bn\":{\"mxt\":60000,\"order\":[{\"name\":\"chsh\"}]}}}";
  private static final String INTERSTITIAL =
      "{\"types\":{\"in\":{\"mxt\":60000,\"order\":[{\"name\":\"chsh\"}]}}}";
  /**
   * Expected server line for a page click; %s takes the format, and the keys follow the order in
   * which EventTracker inserts them.
   */
  private static final String EVENT = "event {\"event\":\"click\",\"package\":\"me.garrevo.cheshmakplussdk\","
      + "\"network\":\"chsh\",\"format\":\"%s\",\"data\":{\"id\":\"ad1\"}}";

  // Keeps the WebView that was last given a page to load.
  @Implements(WebView.class)
  public static class LastWebView extends ShadowWebView {
    /**
     * Static so the test can reach a WebView that the ad created internally; cleared before each
     * test.
     */
    static WebView last;
    @RealObject WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
      super.loadUrl(url);
      // Recorded after the real load, so getLastLoadedUrl already holds the URL when page() checks
      // it.
      last = real;
    }
  }

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    LastWebView.last = null;
  }

  private static AdInterface page(AdServer server, String format) {
    // The ad must have asked the server's ad endpoint for its format, for example baseUrl +
    // "ad?f=bn".
    assertEquals(server.baseUrl() + "ad?f=" + format, shadowOf(LastWebView.last).getLastLoadedUrl());
    // The object the ad registered under the name GarrevoAd, which is what the page's script would
    // call.
    return (AdInterface) shadowOf(LastWebView.last).getJavascriptInterface("GarrevoAd");
  }

  private static void fromPage(Runnable call) throws InterruptedException {
    // A WebView calls its interface off the main thread, so the call runs on its own thread and is
    // joined. The 100 ms idle afterwards lets the effects it set off land before the asserts.
    Thread bridge = new Thread(call);
    bridge.start();
    bridge.join();
    TestSupport.idle(100);
  }

  private static void waitForLine(AdServer server, String line) throws InterruptedException {
    // Events are posted on a background thread, so this polls until the server has logged the line
    // instead of checking once.
    TestSupport.waitFor(() -> server.received().contains(line));
  }

  @Test
  public void bannerShowsThePageAndDoesItsClickAndAction() throws Exception {
    AdServer server = TestSupport.start(BANNER);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final GarrevoBannerAd banner = new GarrevoBannerAd(activity);
    final List<String> calls = new ArrayList<>();
    banner.setCallback(new BannerCallback() {
      @Override
      public void onAdLoaded() {
        calls.add("loaded");
      }

      @Override
      public void onAdFailedToLoad() {
        calls.add("failed");
      }

      @Override
      public void onAdOpened() {
      }

      @Override
      public void onAdClosed() {
      }
    });
    final AdInterface page = page(server, "bn");
    fromPage(() -> page.onAdLoaded("{\"id\":\"ad1\"}"));
    assertEquals(List.of("loaded"), calls);
    // Once the page reports a load, the WebView that loaded it becomes the banner's first child.
    assertSame(LastWebView.last, banner.getChildAt(0));
    assertTrue(banner.isLoaded);

    fromPage(() -> page.clicked("{\"id\":\"ad1\"}"));
    // action with a url must start an ACTION_VIEW intent for that url from the activity.
    fromPage(() -> page.action("{\"url\":\"https://example.com/ad1\"}"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.com/ad1", intent.getDataString());
    // The test app's own package counts as installed; a made-up package does not.
    assertTrue(page.isPackageInstalled(activity.getPackageName()));
    assertFalse(page.isPackageInstalled("com.example.absent"));
    assertFalse(page.isLandscape());
    fromPage(() -> page.alert("note"));
    // alert must show a dialog, seen through the latest dialog Robolectric recorded.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The click made through the page reaches the server as an event tagged with the banner
    // format.
    waitForLine(server, String.format(EVENT, "bn"));
  }

  @Test
  public void interstitialShowsWhenLoadedAndClosesOnThePagesClose() throws Exception {
    AdServer server = TestSupport.start(INTERSTITIAL);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> calls = new ArrayList<>();
    GarrevoInterstitialAd ad = new GarrevoInterstitialAd(activity, new InterstitialCallback() {
      @Override
      public void onAdLoaded() {
        calls.add("loaded");
      }

      @Override
      public void onAdFailedToLoad() {
        calls.add("failed");
      }

      @Override
      public void onAdOpened() {
        calls.add("opened");
      }

      @Override
      public void onAdClosed() {
        calls.add("closed");
      }
    });
    final AdInterface page = page(server, "in");
    // Not loaded until the page reports a load through the interface.
    assertFalse(ad.isLoaded());
    fromPage(() -> page.onAdLoaded("{\"id\":\"ad1\"}"));
    assertTrue(ad.isLoaded());
    // show opens the ad in a dialog, so "opened" follows "loaded".
    ad.show();
    assertEquals(List.of("loaded", "opened"), calls);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The WebView's root is the dialog's decor view, so the page is shown inside that dialog.
    assertSame(dialog.getWindow().getDecorView(), LastWebView.last.getRootView());
    // The dialog window must carry FLAG_FULLSCREEN.
    assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

    fromPage(() -> page.clicked("{\"id\":\"ad1\"}"));
    // sendEvent carries the advertised package named by the page, not the app's own.
    fromPage(() -> page.sendEvent("com.example.advertised", "{\"ev\":\"view\"}"));
    // The page passes a JSON array of URLs, and each must be fetched; the GET lines for p1 and p2
    // below confirm this.
    fromPage(() -> page.loadInParallel("[\"" + server.baseUrl() + "p1\",\"" + server.baseUrl() + "p2\"]"));
    // close must dismiss the dialog, report "closed" and clear the loaded state.
    fromPage(page::close);
    assertEquals(List.of("loaded", "opened", "closed"), calls);
    assertFalse(dialog.isShowing());
    assertFalse(ad.isLoaded());
    waitForLine(server, String.format(EVENT, "in"));
    // This line has no event key because sendEvent sends none.
    waitForLine(server, "event {\"package\":\"com.example.advertised\",\"network\":\"chsh\","
        + "\"format\":\"in\",\"data\":{\"ev\":\"view\"}}");
    waitForLine(server, "GET /api/v1.0/p1");
    waitForLine(server, "GET /api/v1.0/p2");
  }
}
