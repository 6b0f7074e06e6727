package me.garrevo.cheshmakplussdk.core;

import me.garrevo.cheshmakplussdk.core.utils.ClassUtils;

/**
 * The version number of the base Garrevo SDK that this library runs on; 0 when it is missing.
 */
public class SdkVersion {

  // 4.1.3, the base SDK of this tree.
  private static final int BASE_SDK_VERSION = 91;

  public static int getVersionNumber() {
    // The constant is returned only while ClassUtils finds the base SDK.
    return ClassUtils.isGarrevoAvailable() ? BASE_SDK_VERSION : 0;
  }
}
