/*
 * Wall-clock time in milliseconds since the epoch, used for the stored ad timestamps.
 */
package me.garrevo.cheshmakplussdk.core;

public class TimeUtils {

  public static long now() {
    return System.currentTimeMillis();
  }
}
