/*
 * Fetches the remote config once per start() call. The URL is built from the tracker's base URL
 * plus the app's package and version, and a new thread reads the whole response and parses it as
 * JSON. Only the parsed object is posted to the main looper, where ConfigHolder receives it. Any
 * failure, whether network, HTTP status or JSON, is only logged at debug level, and no config is
 * handed over.
 */
package me.garrevo.cheshmakplussdk.core;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.garrevo.cheshmakplussdk.core.log.Logger;
import me.garrevo.cheshmakplussdk.eventlib.EventTracker;
import me.garrevo.cheshmakplussdk.eventlib.core.config.ConfigHolder;

import org.json.JSONObject;

/**
 * The background sync with the ad server: fetches the remote config and hands it to ConfigHolder
 * on the main thread.
 */
class ServiceStarter {

  static void start() {
    final String url = EventTracker.getInstance().getBaseUrl() + "config?package="
        + GarrevoPlus.packageName + "&version=" + GarrevoPlus.appVersion;
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, so the loop stops there; each chunk is
            // appended whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
              body.write(buffer, 0, n);
            }
          }
          final JSONObject config = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
          // Parsing stays on the worker thread; only the handoff to ConfigHolder runs on the main
          // thread.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              ConfigHolder.getInstance().setConfig(config);
            }
          });
        } catch (Exception e) {
          Logger.debug("ServiceStarter", "config not fetched", e);
        }
      }
    }).start();
  }
}
