/*
 * Ads count as available only once GDPR is accepted: always without a session, otherwise only
 * while the session is in background.
 */
package me.garrevo.cheshmakplussdk.core;

import me.garrevo.cheshmakplussdk.core.utils.SdkSession;

public class AdAvailability {

  public static boolean isAvailable() {
    if (!ConfigManager.getInstance().isGdprAccepted()) {
      return false;
    }

    if (SdkSession.getInstance() == null) {
      return true;
    }
    return SdkSession.getInstance().isInBackground();
  }

}
