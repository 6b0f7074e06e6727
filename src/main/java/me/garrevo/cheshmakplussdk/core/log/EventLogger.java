/*
 * Builds one log line from key/value pairs and writes it through android.util.Log at the level's
 * priority; VERBOSE is the only level defined.
 */
package me.garrevo.cheshmakplussdk.core.log;

import android.util.Log;
import android.util.Pair;

/**
 * Logs the result of one ad network request as key=value pairs.
 */
public class EventLogger {

  public enum LogLevel {
    VERBOSE(Log.VERBOSE);

    private final int priority;

    LogLevel(int priority) {
      this.priority = priority;
    }
  }

  public static Pair<String, Object> pair(String key, Object value) {
    return new Pair<>(key, value);
  }

  @SafeVarargs
  public static void log(LogLevel level, String tag, Pair<String, Object>... pairs) {
    StringBuilder message = new StringBuilder();
    for (Pair<String, Object> pair : pairs) {
      // Example: the pairs (net, un) and (ok, true) give "net=un ok=true"; trim() removes the
      // trailing space.
      message.append(pair.first).append('=').append(pair.second).append(' ');
    }
    Log.println(level.priority, tag, message.toString().trim());
  }
}
