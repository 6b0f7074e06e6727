package me.garrevo.cheshmakplussdk.core;

import me.garrevo.android.sdk.core.util.CoreUtils;

/**
 * Samples for the providers' probabilities and for random list indexes.
 */
public class RandomSampler {

  // A value in [0, 1).
  public static double nextDouble() {
    return CoreUtils.randomDouble();
  }

  // An index in [0, bound).
  public static int next(int bound) {
    // The remainder of the raw value. Example: 17 with bound 5 gives 2. A bound of 0 throws
    // ArithmeticException.
    return CoreUtils.randomInt() % bound;
  }
}
