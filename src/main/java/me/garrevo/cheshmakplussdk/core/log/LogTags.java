/*
 * Shared tag string for ad network log lines.
 */
package me.garrevo.cheshmakplussdk.core.log;

public class LogTags {

  public static final String AD_NETWORK = "AdNetwork";
}
