/*
 * Builds JSON events holding an event key, package, network, format and a data object, and posts
 * each one to the base URL plus "events" on a background thread. init must run before getInstance
 * returns anything but null, and the system property garrevo.baseUrl, when set, replaces the given
 * base URL. The varargs track turns key/value pairs into the data object, and track with a
 * JSONObject adds the app's own package. sendEvent uses a package given by the page and no event
 * key. A failed post is only logged and is not retried.
 */
package me.garrevo.cheshmakplussdk.eventlib;

import android.content.Context;
import android.util.Pair;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.garrevo.cheshmakplussdk.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the ads' latency, show and click events to the ad server as JSON, off the main thread.
 */
public class EventTracker {

  public enum EventNames {
    latency("latency"), Click("click"), Show("show");

    private final String value;

    EventNames(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  private static EventTracker instance;
  private final Context context;
  private final String baseUrl;
  /**
   * A single worker thread, so posts leave in the order they were queued.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  private EventTracker(Context context, String baseUrl) {
    this.context = context;
    this.baseUrl = baseUrl;
  }

  /**
   * The system property garrevo.baseUrl, when set, points the library at another ad server, such
   * as the stand-in server on this machine.
   */
  public static void init(Context context, String baseUrl) {
    instance = new EventTracker(context, System.getProperty("garrevo.baseUrl", baseUrl));
  }

  public static EventTracker getInstance() {
    return instance;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public Pair<String, Object> pair(String key, Object value) {
    return new Pair<>(key, value);
  }

  @SafeVarargs
  public final void track(String key, String network, String format, Pair<String, Object>... pairs) {
    JSONObject data = new JSONObject();
    try {
      for (Pair<String, Object> pair : pairs) {
        // A later pair with the same key overwrites the earlier one; a JSONException stops adding
        // pairs, but the event is still sent with the pairs added before it.
        data.put(pair.first, pair.second);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    track(key, network, format, data);
  }

  public void track(String key, String network, String format, JSONObject data) {
    send(key, context.getPackageName(), network, format, data);
  }

  // An event reported by the web ad page.
  public void sendEvent(String packageName, String network, String format, JSONObject data) {
    // JSONObject.put with a null value removes the key, so events from the page are posted with no
    // "event" field, as ChshAdTest expects.
    send(null, packageName, network, format, data);
  }

  private void send(String key, String packageName, String network, String format, JSONObject data) {
    final JSONObject event = new JSONObject();
    try {
      event.put("event", key);
      event.put("package", packageName);
      event.put("network", network);
      event.put("format", format);
      event.put("data", data);
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The path is appended directly, so baseUrl must end with a slash for "events" to land
          // under it.
          HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "events").openConnection();
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json");
          try (OutputStream out = connection.getOutputStream()) {
            out.write(event.toString().getBytes(StandardCharsets.UTF_8));
          }
          // Asking for the response code makes the connection send the body and wait for the
          // server; the code itself is ignored.
          connection.getResponseCode();
          connection.disconnect();
        } catch (Exception e) {
          Logger.debug("EventTracker", "event not sent", e);
        }
      }
    });
  }
}
