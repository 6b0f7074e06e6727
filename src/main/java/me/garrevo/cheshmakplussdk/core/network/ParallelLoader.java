/*
 * Fires one GET for each URL in a JSON array, each on a new thread, and returns without waiting
 * for any of them. A failed request is logged at debug level and does not affect the others.
 */
package me.garrevo.cheshmakplussdk.core.network;

import java.net.HttpURLConnection;
import java.net.URL;

import me.garrevo.cheshmakplussdk.core.log.Logger;

import org.json.JSONArray;

/**
 * Requests each URL of a list at once, each on its own thread; the answers are not read.
 */
public class ParallelLoader {

  private final JSONArray urls;

  public ParallelLoader(JSONArray urls) {
    this.urls = urls;
  }

  public void load() {
    for (int i = 0; i < urls.length(); i++) {
      // optString gives "" for a missing entry; the URL constructor then throws, and only a log
      // line records that request.
      final String url = urls.optString(i, "");
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // getResponseCode sends the request and waits for the status line; the body is never
            // read before disconnecting.
            connection.getResponseCode();
            connection.disconnect();
          } catch (Exception e) {
            Logger.debug("ParallelLoader", "request failed: " + url, e);
          }
        }
      }).start();
    }
  }
}
