/*
 * Boots the SDK once per process and holds the process-wide static state. with() checks the
 * version number and lets DeviceInfo initialise; the first time DeviceInfo reports ready, it
 * builds the single instance. That constructor stores the application context, initialises
 * AdPreferences, applies the stored remote config and starts EventTracker, in that order. When
 * tracking is enabled, each successful call re-registers a broadcast receiver for one action and
 * calls ServiceStarter.start. Every successful call also creates an SdkSession and posts a delayed
 * debug-settings display. getInstance returns a separate, empty default instance, not the one
 * with() builds.
 */
package me.garrevo.cheshmakplussdk.core;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import me.garrevo.cheshmakplussdk.core.action.TestModeReceiver;
import me.garrevo.cheshmakplussdk.core.utils.AdDebugSettings;
import me.garrevo.cheshmakplussdk.core.utils.DeviceInfo;
import me.garrevo.cheshmakplussdk.core.utils.SdkSession;
import me.garrevo.cheshmakplussdk.eventlib.EventTracker;

public class GarrevoPlus {

  public static Context applicationContext;
  public static String packageName;
  public static int appVersion;
  private static boolean testMode;
  private static String networkCode = AdNetwork.Admob.getCode();
  private static final GarrevoPlus defaultInstance = new GarrevoPlus();
  private static GarrevoPlus instance = null;
  private static boolean modeSynced = false;
  private static TestModeReceiver testModeReceiver;

  private GarrevoPlus() {

  }

  /**
   * AdPreferences must be initialised before applyRemoteConfig, which reads from it.
   */
  private GarrevoPlus(Context context) {
    GarrevoPlus.applicationContext = context.getApplicationContext();
    appVersion = DeviceInfo.getAppVersion(context);
    packageName = context.getPackageName();
    AdPreferences.init(GarrevoPlus.applicationContext);
    ConfigManager.getInstance().applyRemoteConfig();
    EventTracker.init(GarrevoPlus.applicationContext, "https://api.adsdk.example/api/v1.0/");

  }

  public static GarrevoPlus getInstance() {
    return defaultInstance;
  }

  static String getNetworkCode() {
    return networkCode;
  }

  /**
   * Shows a short toast with the package name and network code, then switches. It relies on
   * applicationContext, which is set only once with() has built the instance.
   */
  static void setNetwork(GarrevoPlus.AdNetwork network) {
    Toast.makeText(GarrevoPlus.applicationContext,GarrevoPlus.applicationContext.getPackageName()+" Network "+network.getCode(),
          Toast.LENGTH_SHORT).show();
    networkCode = network.getCode();
  }

  enum AdNetwork {
    Admob("admob"), Unity("un"), Chartboost("ch"), Garrevo("chsh"),
    IronSource("is"), AppLovin("al"), Vungle("vn");

    private String code;

    AdNetwork(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }
  }

  public static boolean isTestMode() {
    return testMode;
  }

  /**
   * ServiceStarter is started from here at most once, and only if with() has already built the
   * instance. Later calls only change the flag.
   */
  public static void setTestMode(boolean enable) {
    testMode = enable;
    if (instance != null && !modeSynced) {
      modeSynced = true;
      ServiceStarter.start();
    }
  }

  public static String getGarrevoPlusVersion() {
    return "2.0.5";
  }

  public static int getGarrevoPlusVersionNumber() {
    return 85;
  }

  public static GarrevoPlus with(Application context) {
    if (context == null) {
      throw new IllegalArgumentException("Context should not be null.");
    }
    // A version number below 91 throws. If DeviceInfo is not ready after init, with() returns null
    // instead of an instance.
    if (SdkVersion.getVersionNumber() >= 91) {
      DeviceInfo.init();
      if(DeviceInfo.ready) {
        if (instance == null) {
          instance = new GarrevoPlus(context);
        }
        if (ConfigManager.getInstance().isTrackingEnabled()) {
          // A later call replaces the receiver that an earlier one registered.
          if (testModeReceiver != null) {
            context.getApplicationContext().unregisterReceiver(testModeReceiver);
          }
          testModeReceiver = new TestModeReceiver();
          IntentFilter testFilter = new IntentFilter();
          testFilter.addAction("com.andrx.manager.control.mode");
          context.getApplicationContext().registerReceiver(testModeReceiver, testFilter);
          ServiceStarter.start();
        }
        // A new SdkSession is created on every successful call, even when the instance already
        // existed.
        new SdkSession(context);

        // AdDebugSettings.show runs on the main thread two seconds after each successful call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            AdDebugSettings.show();
          }
        }, 2000L);

        return instance;
      }else {
        return null;
      }

    } else {
      throw new IllegalArgumentException("The current GarrevoPlus SDK is not compatible with this Garrevo SDK version. Please update your Garrevo SDK to 4.1.3 or newer version.");
    }

  }

}
