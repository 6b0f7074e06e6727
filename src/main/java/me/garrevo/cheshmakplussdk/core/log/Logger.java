/*
 * Thin wrappers over android.util.Log: log writes at info level and both debug forms at debug
 * level.
 */
package me.garrevo.cheshmakplussdk.core.log;

import android.util.Log;

public class Logger {

  public static void log(String tag, String message) {
    Log.i(tag, message);
  }

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void debug(String tag, String message, Throwable throwable) {
    Log.d(tag, message, throwable);
  }
}
