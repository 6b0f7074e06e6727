package me.garrevo.cheshmakplussdk.core.utils;

import android.os.Build;

public class ClassUtils {

  // The base SDK that this library sits on.
  private static final String GARREVO_CLASS = "me.garrevo.android.sdk.core.util.CoreUtils";

  /**
   * Only a missing class gives false; a class that is found is also initialized, and errors raised
   * while loading it still propagate.
   */
  public static boolean isClassAvailable(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public static boolean isGarrevoAvailable() {
    return isClassAvailable(GARREVO_CLASS);
  }

  // The web ads need @JavascriptInterface, which exists from API 17.
  public static boolean isSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
  }
}
