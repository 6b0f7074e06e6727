/*
 * Hands the bound straight to RandomSampler.next.
 */
package me.garrevo.cheshmakplussdk.eventlib.core.utils;

import me.garrevo.cheshmakplussdk.core.RandomSampler;

public class RandomUtils {

  public static int next(int bound) {
    return RandomSampler.next(bound);
  }
}
