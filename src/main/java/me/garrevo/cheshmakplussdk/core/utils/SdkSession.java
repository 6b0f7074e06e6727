package me.garrevo.cheshmakplussdk.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;

/**
 * Follows the app's activities. An activity counts as in the foreground from its creation until
 * it stops.
 */
public class SdkSession implements Application.ActivityLifecycleCallbacks {

  private static SdkSession instance;
  /**
   * A set, so creation and start add an activity once; either a stop or a destroy removes it.
   */
  private final HashSet<Activity> foreground = new HashSet<>();

  /**
   * Callbacks go on the application, so they cover every activity of the app; the last instance
   * built is the one getInstance returns.
   */
  public SdkSession(Context context) {
    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    instance = this;
  }

  public static SdkSession getInstance() {
    return instance;
  }

  // True while no activity of the app is in the foreground: ads are refused then.
  public boolean isInBackground() {
    return foreground.isEmpty();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    foreground.add(activity);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    foreground.add(activity);
  }

  /**
   * Resume and pause leave the set unchanged, so a paused but still visible activity keeps
   * counting as foreground.
   */
  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    foreground.remove(activity);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Removing on destroy too means a destroyed activity never stays counted.
    foreground.remove(activity);
  }
}
