package me.garrevo.cheshmakplussdk.eventlib.core.config;

import me.garrevo.cheshmakplussdk.core.ConfigManager;
import me.garrevo.cheshmakplussdk.core.RefreshAds;

import org.json.JSONObject;

/**
 * Holds the remote config fetched from the ad server in this run; null until one arrives.
 */
public class ConfigHolder {

  private static final ConfigHolder instance = new ConfigHolder();
  private JSONObject config;

  public static ConfigHolder getInstance() {
    return instance;
  }

  public JSONObject getConfig() {
    return config;
  }

  // Stores and applies a fetched config, then restarts the ads that waited for it.
  public void setConfig(JSONObject config) {
    // The config is stored and applied before the refresh, so the restarted ads read the new
    // orders and timeouts.
    this.config = config;
    ConfigManager.getInstance().setRemoteConfig(config.toString());
    ConfigManager.getInstance().applyRemoteConfig();
    RefreshAds.refresh();
  }
}
