package me.garrevo.cheshmakplussdk.core.utils;

import android.widget.Toast;

import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.GarrevoPlus;

/**
 * The consent flags that the ad networks read: AdMob's non-personalized ads, AppLovin's consent
 * and Vungle's opt-out.
 */
public class AdDebugSettings {

  /**
   * Not final: each show() call overwrites all three, so they read false until it first runs.
   */
  public static boolean nonPersonalizedAds = false;
  public static boolean consentRestricted = false;
  public static boolean optOut = false;

  // Sets the flags from the stored gdpr answer; with the config's db flag on, shows them to the tester.
  public static void show() {
    // All three networks follow the one stored gdpr answer, so an unaccepted answer restricts
    // every network at once.
    boolean restricted = !ConfigManager.getInstance().isGdprAccepted();
    nonPersonalizedAds = restricted;
    consentRestricted = restricted;
    optOut = restricted;
    if (ConfigManager.getInstance().isDebugEnabled()) {
      Toast.makeText(GarrevoPlus.applicationContext, GarrevoPlus.packageName + " npa " + nonPersonalizedAds
          + " consent restricted " + consentRestricted + " opt out " + optOut, Toast.LENGTH_LONG).show();
    }
  }
}
