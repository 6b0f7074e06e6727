package me.garrevo.cheshmakplussdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import me.garrevo.cheshmakplussdk.core.GarrevoPlus;
import me.garrevo.cheshmakplussdk.eventlib.core.config.ConfigHolder;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the library as an app does: the stand-in ad server serves a config, the app calls
 * GarrevoPlus.with, and the main looper is driven until the config has been applied.
 */
public final class TestSupport {

  private static AdServer server;
  private static File configFile;

  public static AdServer serve(String config) throws Exception {
    // One server and one file serve the whole test run; later calls only rewrite the file.
    if (server == null) {
      configFile = File.createTempFile("config", ".json");
      configFile.deleteOnExit();
      // Port 0 lets the system pick a free port.
      server = AdServer.start(0, configFile);
    }
    Files.writeString(configFile.toPath(), config);
    System.setProperty("garrevo.baseUrl", server.baseUrl());
    return server;
  }

  // The app's start with the given remote config; returns once the config has been applied.
  public static AdServer start(String config) throws Exception {
    AdServer adServer = serve(config);
    GarrevoPlus.with(RuntimeEnvironment.getApplication());
    awaitConfig(config);
    return adServer;
  }

  // Waits until this config has been applied (a fetch left over from an earlier test may land first).
  public static void awaitConfig(String config) throws Exception {
    // Both sides go through JSONObject, so spacing in the test's string does not matter.
    String expected = new JSONObject(config).toString();
    waitFor(() -> ConfigHolder.getInstance().getConfig() != null
        && expected.equals(ConfigHolder.getInstance().getConfig().toString()));
  }

  // Runs the main looper, moving its clock on by the given time.
  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  // Runs the main looper (without moving its clock) until the condition holds.
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // A 10 s wall-clock limit; the looper's clock does not move here.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      // Runs only tasks already due, then sleeps so background work such as a config fetch can
      // progress.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  // Classes whose static state outlives a test in Robolectric's sandbox.
  private static final String[] STATEFUL = {
      "me.garrevo.cheshmakplussdk.core.GarrevoPlus", "me.garrevo.cheshmakplussdk.core.AdPreferences",
      "me.garrevo.cheshmakplussdk.core.RefreshAds", "me.garrevo.cheshmakplussdk.core.utils.SdkSession",
      "me.garrevo.cheshmakplussdk.core.utils.AdDebugSettings",
      "me.garrevo.cheshmakplussdk.advertise.AdMobAdsManager",
      "me.garrevo.cheshmakplussdk.advertise.AppLovinAdManager",
      "me.garrevo.cheshmakplussdk.advertise.VungleAdHandler",
      "me.garrevo.cheshmakplussdk.advertise.UnityAdapter",
      "me.garrevo.cheshmakplussdk.advertise.IronSourceAdapter",
      "me.garrevo.cheshmakplussdk.advertise.ChartboostAdapter",
      "com.google.android.gms.ads.MobileAds", "com.applovin.sdk.AppLovinSdk",
      "com.applovin.sdk.AppLovinPrivacySettings", "com.vungle.warren.Vungle",
      "com.unity3d.ads.UnityAds", "com.ironsource.mediationsdk.IronSource", "com.chartboost.sdk.Chartboost"};

  public static void reset() throws Exception {
    // A config fetch that an earlier test started ends now, so that it lands before this test's.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getClassName().startsWith("me.garrevo.cheshmakplussdk.core.ServiceStarter")) {
          thread.join(10000);
        }
      }
    }
    for (String name : STATEFUL) {
      for (Field field : Class.forName(name).getDeclaredFields()) {
        int modifiers = field.getModifiers();
        // Instance fields and synthetic fields are left alone.
        if (!Modifier.isStatic(modifiers) || field.isSynthetic()) {
          continue;
        }
        field.setAccessible(true);
        // Final fields cannot be set, so collections and maps are emptied in place; other finals
        // keep their value.
        if (Modifier.isFinal(modifiers)) {
          if (field.get(null) instanceof Collection) {
            ((Collection<?>) field.get(null)).clear();
          } else if (field.get(null) instanceof Map) {
            ((Map<?, ?>) field.get(null)).clear();
          }
        } else if (field.getType() == boolean.class) {
          field.set(null, false);
        } else if (field.getType().isPrimitive()) {
          // A Byte zero widens to short, int, long, float and double alike.
          field.set(null, (byte) 0);
        } else if (!field.getType().getName().startsWith("java.lang.String")) {
          field.set(null, null);
        }
      }
    }
    // The config is an instance field of the ConfigHolder singleton, so it is cleared here,
    // outside the static loop; getConfig then gives null until this test's config is applied.
    Field config = ConfigHolder.class.getDeclaredField("config");
    config.setAccessible(true);
    config.set(ConfigHolder.getInstance(), null);
  }
}
