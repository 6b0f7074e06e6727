package me.garrevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import adserver.AdServer;
import me.garrevo.cheshmakplussdk.R;
import me.garrevo.cheshmakplussdk.eventlib.core.config.ConfigHolder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app under Robolectric, its host, against the stand-in ad server serving
 * example/config.json. The server prints each request it takes (the config fetch, then one line per
 * latency, show and click event); this prints what each ad reported to the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

  private static AdServer server;

  // Before the app starts, so that its GarrevoPlus.with fetches the config from this server.
  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port; baseUrl() reports the one it chose.
    server = AdServer.start(0, new File("example/config.json"));
    System.setProperty("garrevo.baseUrl", server.baseUrl());
  }

  @Test
  public void run() throws Exception {
    // Waits up to 10 s of real time for the config. Idling the main looper runs queued callbacks,
    // and the 10 ms sleep gives the fetch thread time. If no config arrives, the run goes on
    // without it.
    long end = System.currentTimeMillis() + 10000;
    while (ConfigHolder.getInstance().getConfig() == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    // idleFor advances Robolectric's clock 3 s and runs what was posted meanwhile, giving the ads
    // time to load before the clicks.
    idle(3000);
    activity.findViewById(R.id.example_show_interstitial).performClick();
    idle(1000);
    activity.findViewById(R.id.example_show_rewarded).performClick();
    idle(1000);
    // Real time, so background threads can finish their requests before the logs print and the
    // server stops.
    Thread.sleep(500);

    System.out.println("\n== What each ad did ==");
    // Only the ExampleActivity tag is read: the Reporter lines and the isLoaded lines.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
      System.out.println(item.msg);
    }
    server.stop();
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
