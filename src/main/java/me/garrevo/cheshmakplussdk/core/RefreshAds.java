package me.garrevo.cheshmakplussdk.core;

import java.util.ArrayList;

/**
 * Ad objects register here; refresh() restarts each of them, for example once a new config has
 * been applied.
 */
public class RefreshAds {

  /**
   * Callbacks are only ever added here, so each stays registered for the life of the process.
   */
  private static final ArrayList<RefreshCallback> callbacks = new ArrayList<>();

  public static void addRefreshCallback(RefreshCallback callback) {
    callbacks.add(callback);
  }

  public static void refresh() {
    // Iterates over a copy, so a callback that registers another during refresh does not break the
    // loop.
    for (RefreshCallback callback : new ArrayList<>(callbacks)) {
      callback.onRefresh();
    }
  }
}
