/*
 * Static device lookups for the app's version code and the network operator name. Each lookup
 * returns a default, 0 or an empty string, instead of throwing. The ready flag only records that
 * init has run.
 */
package me.garrevo.cheshmakplussdk.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class DeviceInfo {

  public static boolean ready = false;

  public static void init() {
    ready = true;
  }

  public static int getAppVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  // The network operator's name, as ConfigManager maps it to a carrier code.
  public static String getCarrier(Context context) {
    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service and a null operator name both end as an empty string, so callers
    // never get null.
    String name = manager == null ? null : manager.getNetworkOperatorName();
    return name == null ? "" : name;
  }
}
