package me.garrevo.cheshmakplussdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import adserver.AdServer;

import me.garrevo.cheshmakplussdk.advertise.BannerCallback;
import me.garrevo.cheshmakplussdk.advertise.InterstitialCallback;
import me.garrevo.cheshmakplussdk.advertise.MrecCallback;
import me.garrevo.cheshmakplussdk.advertise.NativeBannerCallback;
import me.garrevo.cheshmakplussdk.advertise.RewardedCallback;

import org.robolectric.Robolectric;

/** Configs and a start for the AdMob, AppLovin and Vungle tests, the events, and a callback log. */
final class Waterfall {

  // One account per network, with a unit "main" for each format; AdMob native units go by token,
  // and its unit "empty" has no id, which the network refuses.
  static final String EMPTY = ",{\"id\":\"\",\"tname\":\"empty\"}]";
  /**
   * EMPTY also closes each array, so bn, in and rw list "main" then "empty"; mr has only "main",
   * and nb units go by name.
   */
  static final String NETWORKS = "\"networks\":{"
      + "\"gads\":{\"acs\":[{\"a\":\"gads-app\",\"b\":[{\"id\":\"gads-bn\",\"tname\":\"main\"}" + EMPTY + ","
      + "\"in\":[{\"id\":\"gads-in\",\"tname\":\"main\"}" + EMPTY + ","
      + "\"rw\":[{\"id\":\"gads-rw\",\"tname\":\"main\"}" + EMPTY + ","
      + "\"mr\":[{\"id\":\"gads-mr\",\"tname\":\"main\"}],"
      + "\"nb\":[{\"id\":\"gads-nb-a\",\"name\":\"A\"},{\"id\":\"gads-nb-b\",\"name\":\"B\"}]}]},"
      + "\"al\":{\"acs\":[{\"keyId\":\"al-key\",\"bnl\":[{\"id\":\"al-bn\",\"tname\":\"main\"}],"
      + "\"inl\":[{\"id\":\"al-in\",\"tname\":\"main\"}],"
      + "\"rwl\":[{\"id\":\"al-rw\",\"tname\":\"main\"}]}]},"
      + "\"vn\":{\"acs\":[{\"appId\":\"vn-app\",\"bnl\":[{\"id\":\"vn-bn\",\"tname\":\"main\"}],"
      + "\"inl\":[{\"id\":\"vn-in\",\"tname\":\"main\"}],"
      + "\"rwl\":[{\"id\":\"vn-rw\",\"tname\":\"main\"}]}]}}";

  /**
   * AdMob is "admob" in an order though its account key is "gads".
   */
  static final String[] NETWORK_NAMES = {"admob", "al", "vn"};

  private static AdServer server;
  /**
   * Index into the server's log at the last start; events looks only after it.
   */
  private static int from;

  // The config with one ad type (bn, in, rw, mr, nb) set by the given JSON members.
  static String settings(String type, String settings) {
    // E.g. settings("mr", "\"mxt\":100") gives {networks...,"types":{"mr":{"mxt":100}}}; other
    // types are absent.
    return "{" + NETWORKS + ",\"types\":{\"" + type + "\":{" + settings + "}}}";
  }

  // An order of "name[:tname[:p]]" entries.
  static String order(String... entries) {
    // No entries give "order":[].
    StringJoiner order = new StringJoiner(",", "\"order\":[", "]");
    for (String entry : entries) {
      // E.g. "xx:main:0" gives {"name":"xx","tname":"main","p":0}; p is written unquoted, so it
      // must be a JSON number, and a name cannot hold ":".
      String[] parts = entry.split(":");
      order.add("{\"name\":\"" + parts[0] + '"'
          + (parts.length > 1 ? ",\"tname\":\"" + parts[1] + '"' : "")
          + (parts.length > 2 ? ",\"p\":" + parts[2] : "") + '}');
    }
    return order.toString();
  }

  // The config with that order for the ad type and a timeout of 60 s.
  static String config(String type, String... order) {
    return settings(type, "\"mxt\":60000," + order(order));
  }

  // A fresh start with the config; returns an activity in the foreground.
  static Activity start(String config) throws Exception {
    // Reset first, so a test may call start again for another ad type.
    TestSupport.reset();
    server = TestSupport.start(config);
    // Taken after the config is applied; only later lines count in events and sequence.
    from = server.received().size();
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  // The events for a format that the server took since the last start, of a kind (latency, show,
  // click) and a network, each null for any.
  static List<String> events(String event, String network, String format) {
    List<String> found = new ArrayList<>();
    List<String> received = server.received();
    for (String line : received.subList(from, received.size())) {
      // With a null kind the prefix ends at the opening quote and matches every kind; the line
      // must begin with the "event" member, and the format is always matched.
      if (line.startsWith("event {\"event\":\"" + (event == null ? "" : event + '"'))
          && line.contains("\"format\":\"" + format + '"')
          && (network == null || line.contains("\"network\":\"" + network + '"'))) {
        found.add(line);
      }
    }
    return found;
  }

  // The format's events as event:network and, for a latency, :success.
  static List<String> sequence(String format) {
    List<String> found = new ArrayList<>();
    for (String line : events(null, null, format)) {
      String success =
          line.contains("\"sc\":") ? line.replaceFirst(".*\"sc\":(\\w+).*", ":$1") : "";
      // E.g. a latency from al gives "latency:al:true"; "event" must come before "network" in the
      // line.
      found.add(line.replaceFirst(".*?\"event\":\"(\\w+)\".*?\"network\":\"(\\w+)\".*", "$1:$2")
          + success);
    }
    return found;
  }

  /** Records the calls of every ad callback by kind: loaded, failed, opened, closed, rewarded. */
  static final class Calls implements BannerCallback, InterstitialCallback, MrecCallback,
      NativeBannerCallback, RewardedCallback {

    /**
     * The general and the rewarded callbacks log the same kinds, so one list serves every ad type.
     */
    final List<String> list = new ArrayList<>();

    int count(String kind) {
      return Collections.frequency(list, kind);
    }

    @Override
    public void onAdLoaded() {
      list.add("loaded");
    }

    @Override
    public void onAdFailedToLoad() {
      list.add("failed");
    }

    @Override
    public void onAdOpened() {
      list.add("opened");
    }

    @Override
    public void onAdClosed() {
      list.add("closed");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
      list.add("loaded");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad() {
      list.add("failed");
    }

    @Override
    public void onRewardedVideoAdOpened() {
      list.add("opened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
      list.add("closed");
    }

    @Override
    public void onRewarded() {
      list.add("rewarded");
    }
  }
}
