/*
 * Parses the stored remote-config JSON into per-network credentials and per-ad-type settings
 * (timeouts, types, orders, frequency limits), and later picks a unit id for a requested ad type.
 * Every getter and setter forwards to the AdPreferences singleton, so all values live there and
 * the single ConfigManager instance carries no fields of its own. GarrevoPlus calls
 * applyRemoteConfig right after AdPreferences.init. applyRemoteConfig reloads the preferences and
 * passes each network's "acs" array to an apply* helper, which chooses one entry and stores its
 * fields as strings. The unit-id getters read those stored JSON strings back through pickUnitId or
 * pickUnitIdForToken. Each call returns an id, an empty string, or a string that starts with
 * "error:".
 */
package me.garrevo.cheshmakplussdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import me.garrevo.cheshmakplussdk.advertise.GarrevoNativeBannerAd;
import me.garrevo.cheshmakplussdk.core.utils.AdDebugSettings;
import me.garrevo.cheshmakplussdk.core.utils.DeviceInfo;
import me.garrevo.cheshmakplussdk.eventlib.core.utils.RandomUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

  private static final ConfigManager instance = new ConfigManager();

  private ConfigManager() {

  }

  // Maps the device's operator name to the carrier code used in the unit config.
  private static String mapCarrier(String carrier, String defaultCarrier) {

    // Matching is exact and case-sensitive. The two mixed-operator strings return the entry's own
    // cr code, so such devices accept any carrier-specific entry. Any unrecognised name yields "",
    // which never equals a non-empty cr value. A null carrier would throw NullPointerException,
    // because switching on a null String does.
    switch (carrier) {
      case "Irancell,null":
      case "MTN Irancell":
      case "Irancell,Irancell":
        return "ir";

      case "MCI Iran":
      case "MCI":
      case "IR MCI":
      case "IR-TCI":
        return "mci";

      case "Irancell,IR-MCI":
      case "IR-MCI,Irancell":
        return defaultCarrier;

      default:
        return "";
    }
  }

  /**
   * Scans the array in order and stops at the first entry whose carrier and tname both match, so
   * the candidate list holds at most one id. Example: for
   * [{"id":"a","cr":"mci","tname":"x"},{"id":"b","tname":"X"}] on a device reporting "MTN
   * Irancell" with adType "x", entry a fails because mapCarrier gives "ir", not "mci". Entry b
   * passes because cr defaults to "all" and the type compare ignores case, so b is returned.
   */
  private String pickUnitId(String unitIds, @Nullable Context context, String adType) {
    ArrayList<String> availableUnitIds = new ArrayList<>();
    // An empty stored string returns "" without any parsing.
    if (!unitIds.equals("")) {
      try {
        JSONArray units = new JSONArray(unitIds);
        boolean isCarrierValidInJson = false;
        boolean isAdTypeValidInJson = false;
        for (int i = 0; i < units.length(); i++) {
          JSONObject unitItem = (JSONObject) units.get(i);
          // An entry may carry its id under "id" or under "zoneId". An entry with neither
          // contributes an empty id, which is still returned if that entry matches.
          String unitId = unitItem.optString("id", "");
          if (unitId.isEmpty()) {
            unitId = unitItem.optString("zoneId", "");
          }
          String itemCarrier = unitItem.optString("cr", "all");
          String itemAdType = unitItem.optString("tname", "");
          // A null context skips the carrier check for every entry. The zone and placement getters
          // pass null.
          boolean carrierOk = context == null || "all".equals(itemCarrier) ||
              itemCarrier.equals(mapCarrier(DeviceInfo.getCarrier(context), itemCarrier));
          if (carrierOk) {
            isCarrierValidInJson = true;
          }

          // The type compare ignores case, so an entry without tname matches only an empty adType.
          boolean adTypeOk = itemAdType.toLowerCase().equals(adType.toLowerCase());
          if (adTypeOk) {
            isAdTypeValidInJson = true;
          }
          if (carrierOk && adTypeOk) {
            availableUnitIds.add(unitId);
            break;
          }
        }

        // With no match, the result depends on what was found: an empty array gives "error:unit id
        // 0", and no carrier-matching entry anywhere gives "error:carrier not available". A
        // carrier match that never coincides with a type match gives the bare "error:".
        if (availableUnitIds.size() == 0) {
          if(units.length() == 0){
            return "error:unit id 0" ;

          } else if(!isCarrierValidInJson) {
            return "error:carrier not available";
          }
          return "error:";
        } else {
          int rn = RandomSampler.next(availableUnitIds.size());
          return availableUnitIds.get(rn);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        return "";
      }
    }

    return "";
  }

  /**
   * Uses the same first-match scan as pickUnitId with three differences. It matches the entry's
   * "name" against the token's enum name, ignoring case. It reads the id only from "id". It always
   * applies the carrier filter, because there is no null-context bypass here.
   */
  private String pickUnitIdForToken(String unitIds, Context context, GarrevoNativeBannerAd.Token token) {
    ArrayList<String> availableUnitIds = new ArrayList<>();
    if (!unitIds.equals("")) {
      try {
        JSONArray units = new JSONArray(unitIds);
        boolean isCarrierValidInJson = false;
        boolean isTokenValidInJson = false;
        for (int i = 0; i < units.length(); i++) {
          JSONObject unitItem = (JSONObject) units.get(i);
          String unitId = unitItem.optString("id", "");
          String unitToken = unitItem.optString("name", "");
          String itemCarrier = unitItem.optString("cr", "all");


          boolean carrierOk = "all".equals(itemCarrier) ||
              itemCarrier.equals(mapCarrier(DeviceInfo.getCarrier(context), itemCarrier));
          if (carrierOk) {
            isCarrierValidInJson = true;
          }

          boolean tokenOk = unitToken.toLowerCase().equals(token.name().toLowerCase());
          if (tokenOk) {
            isTokenValidInJson = true;
          }
          if (carrierOk && tokenOk) {
            availableUnitIds.add(unitId);
            break;
          }
        }

        // Errors are checked in this order: an empty array; no carrier match anywhere; no name
        // match anywhere, reported with the token name appended. Otherwise the bare "error:" is
        // returned, which happens when carrier and name matched only on different entries.
        if (availableUnitIds.size() == 0) {
          if(units.length() == 0){
            return "error:unit id 0" ;

          } else if(!isCarrierValidInJson) {
            return "error:carrier not available";
          }else if(!isTokenValidInJson){
            return  "error:tkn err: "+token.name();
          }
          return "error:";
        } else {
          int rn = RandomSampler.next(availableUnitIds.size());
          return availableUnitIds.get(rn);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        return "";
      }
    }

    return "";
  }

  /**
   * Picks one account entry at random and stores its app token "a" plus each unit array present
   * ("b", "in", "rw", "nb", "mr") as a JSON string for the context-taking unit-id getters. Arrays
   * missing from the chosen entry keep their previously stored value. An empty array changes
   * nothing.
   */
  private static void applyGadsConfig(JSONArray config) {
    if (config.length() != 0) {
      // A fresh random entry is chosen on every apply. By contrast, applyChartboostConfig,
      // applyIronSourceConfig and applyUnityConfig keep a stored id that the list still contains.
      int random = RandomUtils.next(config.length());
      try {
        JSONObject gadJsonObject = config.getJSONObject(random);
        // optString falls back to "", so a chosen entry without "a" overwrites the stored token
        // with an empty string.
        getInstance().setAppToken(gadJsonObject.optString("a", ""));
        if (gadJsonObject.optJSONArray("b") != null) {
          getInstance().setBannerPayload(gadJsonObject.optJSONArray("b").toString());
        }
        if (gadJsonObject.optJSONArray("in") != null) {
          getInstance().setInterstitialPayload(gadJsonObject.optJSONArray("in").toString());
        }
        if (gadJsonObject.optJSONArray("rw") != null) {
          getInstance().setRewardPayload(gadJsonObject.optJSONArray("rw").toString());
        }
        if (gadJsonObject.optJSONArray("nb") != null) {
          getInstance().setNativePayload(gadJsonObject.optJSONArray("nb").toString());
        }
        if (gadJsonObject.optJSONArray("mr") != null) {
          getInstance().setMrecPayload(gadJsonObject.optJSONArray("mr").toString());
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Uses the same random pick as applyGadsConfig. It stores "keyId" as the SDK key and the "bnl",
   * "inl" and "rwl" arrays into the id-list slots that getBannerZoneId, getInterstitialZoneId and
   * getRewardedZoneId read.
   */
  private static void applyAppLovinConfig(JSONArray config) {
    if (config.length() != 0) {
      int random = RandomUtils.next(config.length());
      try {
        JSONObject gadJsonObject = config.getJSONObject(random);
        getInstance().setAppLovinSdkKey(gadJsonObject.optString("keyId", ""));
        if (gadJsonObject.has("bnl")) {
          getInstance().setBannerIdList(gadJsonObject.optJSONArray("bnl").toString());
        }
        if (gadJsonObject.has("inl")) {
          getInstance().setInterstitialIdList(gadJsonObject.optJSONArray("inl").toString());
        }
        if (gadJsonObject.has("rwl")) {
          getInstance().setRewardIdList(gadJsonObject.optJSONArray("rwl").toString());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Keeps the stored app id if any entry still lists it; otherwise it stores the "appId" and
   * "appS" of a randomly chosen entry. Example: with "x" stored, [{appId:"y"},{appId:"x"}] keeps
   * x, while [{appId:"y"}] replaces x with y and y's secret. During the search, an element that
   * cannot be read as an object is logged and skipped.
   */
  private static void applyChartboostConfig(JSONArray config) {
    String currentAppId = getInstance().getChartboostAppId();
    boolean currentAppIdMissing = true;
    for (int k = 0; k < config.length(); k++) {
      try {
        String appId = config.getJSONObject(k).optString("appId", "");
        if (!appId.equals("")) {
          if (appId.equals(currentAppId)) {
            currentAppIdMissing = false;
            break;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // An empty array leaves the stored id and secret as they were, even though the flag is still
    // true.
    if (currentAppIdMissing && config.length() != 0) {
      int random = RandomUtils.next(config.length());
      try {
        JSONObject gadJsonObject = config.getJSONObject(random);
        getInstance().setChartboostAppId(gadJsonObject.optString("appId", ""));
        getInstance().setAppSecret(gadJsonObject.optString("appS", ""));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Applies the same keep-or-replace rule as applyChartboostConfig, to "appKey" alone.
   */
  private static void applyIronSourceConfig(JSONArray config) {
    String currentAppKey = getInstance().getIronSourceAppKey();
    boolean currentAppKeyMissing = true;
    for (int i = 0; i < config.length(); i++) {
      try {
        String appKey = config.getJSONObject(i).optString("appKey", "");
        if (!appKey.equals("")) {
          if (appKey.equals(currentAppKey)) {
            currentAppKeyMissing = false;
            break;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if (currentAppKeyMissing && config.length() != 0) {
      int random = RandomUtils.next(config.length());
      try {
        JSONObject gadJsonObject = config.getJSONObject(random);
        getInstance().setIronSourceAppKey(gadJsonObject.optString("appKey", ""));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Keep-or-replace on "gId". When the group id is replaced, the chosen entry's "bn", "in" and
   * "rw" objects each supply a "pid" for the per-type group ids. Types the entry lacks keep their
   * old pid even though the group id changed.
   */
  private static void applyUnityConfig(JSONArray config) {
    String currentGroupId = getInstance().getGroupId();
    boolean currentGroupIdMissing = true;
    for (int i = 0; i < config.length(); i++) {
      try {
        String groupId = config.getJSONObject(i).optString("gId", "");
        if (!groupId.equals("")) {
          if (groupId.equals(currentGroupId)) {
            currentGroupIdMissing = false;
            break;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    if (currentGroupIdMissing && config.length() != 0) {
      int random = RandomUtils.next(config.length());
      try {
        JSONObject gadJsonObject = config.getJSONObject(random);
        getInstance().setGroupId(gadJsonObject.optString("gId", ""));
        if(gadJsonObject.has("bn")) {
          // getJSONObject throws if the key holds a non-object value. That skips the remaining
          // per-type ids, after setGroupId has already been stored.
          JSONObject nativeObject = gadJsonObject.getJSONObject("bn");
          getInstance().setBannerGroupId(nativeObject.optString("pid", ""));
        }
        if(gadJsonObject.has("in")) {
          JSONObject interstitialObject = gadJsonObject.getJSONObject("in");
          getInstance().setInterstitialGroupId(interstitialObject.optString("pid", ""));
        }
        if(gadJsonObject.has("rw")) {
          JSONObject rewardObject = gadJsonObject.getJSONObject("rw");
          getInstance().setRewardGroupId(rewardObject.optString("pid", ""));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Uses the same random pick as applyGadsConfig. It stores "appId" and the "bnl", "inl" and "rwl"
   * arrays into the slots read by getBannerPlacementId, getInterstitialPlacementId and
   * getRewardedPlacementId.
   */
  private static void applyVungleConfig(JSONArray config) {
    if (config.length() != 0) {
      int random = RandomUtils.next(config.length());
      try {
        JSONObject gadJsonObject = config.getJSONObject(random);
        getInstance().setVungleAppId(gadJsonObject.optString("appId", ""));
        if (gadJsonObject.has("bnl")) {
          getInstance().setBannerIds(gadJsonObject.optJSONArray("bnl").toString());
        }
        if (gadJsonObject.has("inl")) {
          getInstance().setInterstitialList(gadJsonObject.optJSONArray("inl").toString());
        }
        if (gadJsonObject.has("rwl")) {
          getInstance().setRewardList(gadJsonObject.optJSONArray("rwl").toString());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Created eagerly at class load, so it exists before GarrevoPlus.with runs; only the values
   * behind it depend on AdPreferences.
   */
  public static ConfigManager getInstance() {
    return instance;
  }

  /**
   * This getter and every one after it only forwards to AdPreferences, where stored values and
   * their defaults live.
   */
  public String getMrecOrder() {
    return AdPreferences.getInstance().getMrecOrder();
  }

  public void setMrecOrder(String order) {
    AdPreferences.getInstance().setMrecOrder(order);
  }

  public String getRemoteConfig() {
    return AdPreferences.getInstance().getRemoteConfig();
  }

  public void setMrecType(String mrecType) {
    AdPreferences.getInstance().setMrecType(mrecType);
  }

  public void setNativeOrder(String order) {
    AdPreferences.getInstance().setNativeOrder(order);
  }

  public void setDebugEnabled(boolean enabled) {
    AdPreferences.getInstance().setDebugEnabled(enabled);
  }

  public String getMrecType() {
    return AdPreferences.getInstance().getMrecType();
  }

  public void setRemoteConfig(String config) {
    AdPreferences.getInstance().setRemoteConfig(config);
  }

  public void setLogUrl(String logUrl) {
    AdPreferences.getInstance().setLogUrl(logUrl);
  }

  public boolean isMediationEnabled() {
    return AdPreferences.getInstance().isMediationEnabled();
  }

  public boolean isTrackingEnabled() {
    return AdPreferences.getInstance().isTrackingEnabled();
  }

  public long getFirstLaunchTime() {
    return AdPreferences.getInstance().getFirstLaunchTime();
  }

  public void setLogLevel(String logLevel) {
    AdPreferences.getInstance().setLogLevel(logLevel);
  }

  public void setBackgroundCollection(boolean bgTracking) {
    AdPreferences.getInstance().setBackgroundCollection(bgTracking);
  }

  public String getRewardOrder() {
    return AdPreferences.getInstance().getRewardOrder();
  }

  public void setRewardOrder(String order) {
    AdPreferences.getInstance().setRewardOrder(order);
  }


  public void setLogEnabled(boolean logEnabled) {
    AdPreferences.getInstance().setLogEnabled(logEnabled);
  }

  public long getRewardTimeout() {
    return AdPreferences.getInstance().getRewardTimeout();
  }

  public void setRewardType(String rewardType) {
    AdPreferences.getInstance().setRewardType(rewardType);
  }

  public String getNativeOrder() {
    return AdPreferences.getInstance().getNativeOrder();
  }

  public String getBannerGroupId() {
    return AdPreferences.getInstance().getBannerGroupId();
  }

  public void setBannerGroupId(String gid) {
    // Null is ignored, so a missing value never clears a stored id. Several list, id and payload
    // setters share this guard. Setters without it, such as setChartboostAppId or the order
    // setters, pass null on to AdPreferences.
    if (gid != null) {
      AdPreferences.getInstance().setBannerGroupId(gid);
    }
  }

  public String getInterstitialGroupId() {
    return AdPreferences.getInstance().getInterstitialGroupId();
  }

  public void setInterstitialGroupId(String ig) {
    if (ig != null) {
      AdPreferences.getInstance().setInterstitialGroupId(ig);
    }
  }

  public long getInterstitialMinInterval() {
    return AdPreferences.getInstance().getInterstitialMinInterval();
  }

  public String getRewardGroupId() {
    return AdPreferences.getInstance().getRewardGroupId();
  }

  public void setRewardGroupId(String gid) {
    if (gid != null) {
      AdPreferences.getInstance().setRewardGroupId(gid);
    }
  }

  public String getGroupId() {
    return AdPreferences.getInstance().getGroupId();
  }

  public void setGroupId(String groupId) {
    if (groupId != null) {
      AdPreferences.getInstance().setGroupId(groupId);
    }
  }

  public String getBannerOrder() {
    return AdPreferences.getInstance().getBannerOrder();
  }

  public void setBannerIds(String bannerList) {
    if (bannerList != null) {
      AdPreferences.getInstance().setBannerIds(bannerList);
    }
  }

  public String getInterstitialList() {
    return AdPreferences.getInstance().getInterstitialList();
  }

  public void setInterstitialList(String interstitialList) {
    if (interstitialList != null) {
      AdPreferences.getInstance().setInterstitialList(interstitialList);
    }
  }

  public String getRewardList() {
    return AdPreferences.getInstance().getRewardList();
  }

  public void setRewardList(String rewardList) {
    if (rewardList != null) {
      AdPreferences.getInstance().setRewardList(rewardList);
    }
  }

  public String getVungleAppId() {
    return AdPreferences.getInstance().getVungleAppId();
  }

  public void setVungleAppId(String appId) {
    if (appId != null) {
      AdPreferences.getInstance().setVungleAppId(appId);
    }
  }

  /**
   * Reloads preferences, parses the stored config string and writes each recognised section back
   * through the setters; absent sections and keys leave stored values unchanged. Sections run in a
   * fixed order inside one try block: gdpr, db, bgc, lg, networks, types, event. A JSONException
   * in one section, such as a present key of the wrong type, skips every later section but keeps
   * the writes already made.
   */
  public void applyRemoteConfig() {
    AdPreferences.getInstance().load();
    // With no stored string nothing is applied. A stored string that is not valid JSON ends in the
    // catch below.
    if (getRemoteConfig() == null) {
      return;
    }
    try {
      JSONObject configNewVersion = new JSONObject(this.getRemoteConfig());

      if (configNewVersion.has("gdpr")) {
        JSONObject gdpr = configNewVersion.getJSONObject("gdpr");
        if (gdpr.has("a")) {
          // optBoolean falls back to true when "a" is present but cannot be read as a boolean.
          ConfigManager.getInstance().setGdprAccepted(gdpr.optBoolean("a", true));
        }
        if (gdpr.has("pub")) {
          ConfigManager.getInstance().setPublisherIds(gdpr.optJSONArray("pub").toString());
        }
        if (gdpr.has("pa")) {
          ConfigManager.getInstance().setGdprPartners(gdpr.optString("pa", ""));
        }

        // Whenever a gdpr section exists, AdDebugSettings.show is posted to the main looper with a
        // 100 ms delay, whichever gdpr keys were present.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            AdDebugSettings.show();
          }
        }, 100L);
      }

      if (configNewVersion.has("db")) {
        ConfigManager.getInstance().setDebugEnabled(configNewVersion.optBoolean("db", false));
      }

      if (configNewVersion.has("bgc")) {
        ConfigManager.getInstance().setBackgroundCollection(configNewVersion.optBoolean("bgc", true));
      }

      if (configNewVersion.has("lg")) {
        JSONObject log = configNewVersion.getJSONObject("lg");
        if (log.has("e")) {
          // getBoolean and getString throw JSONException on a wrong type. Unlike the opt* reads
          // above, that ends the whole apply pass here.
          ConfigManager.getInstance().setLogEnabled(log.getBoolean("e"));
        }
        if (log.has("l")) {
          ConfigManager.getInstance().setLogLevel(log.getString("l"));
        }
        if (log.has("u")) {
          ConfigManager.getInstance().setLogUrl(log.getString("u"));
        }
      }

      // Each network's "acs" array goes to its helper. The gads, al and vn helpers re-pick at
      // random on every apply, while the un, ch and is helpers keep a stored id that is still
      // listed.
      if (configNewVersion.has("networks")) {
        JSONObject networks = configNewVersion.getJSONObject("networks");
        if (networks.has("gads")) {
          JSONObject gads = networks.getJSONObject("gads");
          if (gads.has("acs")) {
            applyGadsConfig(gads.getJSONArray("acs"));
          }
        }

        if (networks.has("un")) {
          JSONObject unity = networks.getJSONObject("un");
          if (unity.has("acs")) {
            applyUnityConfig(unity.getJSONArray("acs"));
          }
        }

        if (networks.has("ch")) {
          JSONObject chartboost = networks.getJSONObject("ch");
          if (chartboost.has("acs")) {
            applyChartboostConfig(chartboost.getJSONArray("acs"));
          }
        }

        if (networks.has("is")) {
          JSONObject is = networks.getJSONObject("is");
          if (is.has("acs")) {
            applyIronSourceConfig(is.getJSONArray("acs"));
          }
        }

        if (networks.has("al")) {
          JSONObject al = networks.getJSONObject("al");
          if (al.has("acs")) {
            applyAppLovinConfig(al.getJSONArray("acs"));
          }
        }

        if (networks.has("vn")) {
          JSONObject vn = networks.getJSONObject("vn");
          if (vn.has("acs")) {
            applyVungleConfig(vn.getJSONArray("acs"));
          }
        }
      }

      if (configNewVersion.has("types")) {

        JSONObject adTypes = configNewVersion.getJSONObject("types");
        if (adTypes.has("in")) {
          JSONObject interstitial = adTypes.getJSONObject("in");
          // Timeout and type are rewritten on every apply where "in" exists, with defaults 5000
          // and "wf". Frequency, interval and order keep their stored values unless their keys are
          // present.
          ConfigManager.getInstance().setInterstitialTimeout(interstitial.optLong("mxt", 5000L));
          ConfigManager.getInstance().setInterstitialType(interstitial.optString("type", "wf"));
          if (interstitial.has("fqc")) {
            JSONObject freq = interstitial.getJSONObject("fqc");
            if (freq.has("p")) {
              // "p" becomes the value getInterstitialLimitWindow returns and "c" the value
              // getInterstitialShowLimit returns.
              ConfigManager.getInstance().setInterstitialLimitWindow(freq.getLong("p"));
            }
            if (freq.has("c")) {
              ConfigManager.getInstance().setInterstitialShowLimit(freq.getInt("c"));
            }
          }
          if (interstitial.has("dl")) {
            // getInt narrows the number to int before it widens to the long setter, so a "dl"
            // value outside int range is not kept as given.
            ConfigManager.getInstance().setInterstitialMinInterval(interstitial.getInt("dl"));
          }

          if (interstitial.has("order")) {
            // The interstitial order goes into the generic order-payload slot that getOrderPayload
            // reads.
            ConfigManager.getInstance()
                .setOrderPayload(interstitial.optJSONArray("order").toString());
          }
        }

        if (adTypes.has("bn")) {
          JSONObject banner = adTypes.getJSONObject("bn");
          // Banner, reward, MREC and native sections default their timeout to 2000, 10000, 2000
          // and 2000 and their type to "pr". Each is rewritten on every apply where its section
          // exists.
          ConfigManager.getInstance().setBannerTimeout(banner.optLong("mxt", 2000L));
          ConfigManager.getInstance().setBannerType(banner.optString("type", "pr"));

          if (banner.has("order")) {
            ConfigManager.getInstance()
                .setBannerOrderList(banner.optJSONArray("order").toString());
          }
        }

        if (adTypes.has("rw")) {
          JSONObject reward = adTypes.getJSONObject("rw");
          ConfigManager.getInstance().setRewardTimeoutMs(reward.optLong("mxt", 10000L));
          ConfigManager.getInstance().setRewardType(reward.optString("type", "pr"));
          if (reward.has("order")) {
            ConfigManager.getInstance().setRewardOrder(reward.optJSONArray("order").toString());
          }
        }

        if (adTypes.has("mr")) {
          JSONObject mrec = adTypes.getJSONObject("mr");
          ConfigManager.getInstance().setMrecTimeout(mrec.optLong("mxt", 2000L));
          ConfigManager.getInstance().setMrecType(mrec.optString("type", "pr"));
          if (mrec.has("order")) {
            ConfigManager.getInstance().setMrecOrder(mrec.optJSONArray("order").toString());
          }
        }

        if (adTypes.has("nb")) {
          JSONObject nativeAd = adTypes.getJSONObject("nb");
          ConfigManager.getInstance().setNativeTimeout(nativeAd.optLong("mxt", 2000L));
          ConfigManager.getInstance().setNativeType(nativeAd.optString("type", "pr"));
          if (nativeAd.has("order")) {
            ConfigManager.getInstance().setNativeOrder(nativeAd.optJSONArray("order").toString());
          }
        }
      }

      // The event name is applied last, so an exception in any earlier section leaves it
      // unchanged.
      if(configNewVersion.has("event")){
        String ev = configNewVersion.optString("event");
        ConfigManager.getInstance().setEventName(ev);
      }

    } catch (JSONException e) {
      // Failures are only logged. Callers get no signal, and stored values may be partly updated.
      e.printStackTrace();
    }
  }

  public String getAppLovinSdkKey() {
    return AdPreferences.getInstance().getAppLovinSdkKey();
  }

  public String getInterstitialZoneId(String adType) {
    // The zone getters read the lists written by applyAppLovinConfig and pass a null context,
    // which turns off the carrier filter in pickUnitId.
    return pickUnitId(AdPreferences.getInstance().getInterstitialIdList(),null,adType);
  }

  public String getBannerUnitId(Context context, String adType) {
    // The context-taking getters read the payloads written by applyGadsConfig and filter entries
    // by the device's operator name.
    return pickUnitId(AdPreferences.getInstance().getBannerPayload(), context,adType);

  }

  public String getRewardedPlacementId(String adType) {
    return pickUnitId(AdPreferences.getInstance().getRewardList(),null,adType);

  }

  public String getInterstitialUnitId(Context context, String adType) {
    return pickUnitId(AdPreferences.getInstance().getInterstitialPayload(), context,adType);

  }

  public String getRewardedUnitId(Context context, String adType) {
    return pickUnitId(AdPreferences.getInstance().getRewardPayload(), context,adType);
  }

  public String getNativeUnitId(Context context, GarrevoNativeBannerAd.Token token, String adType) {
    // A null token selects by ad type like the other payload getters. A non-null token matches
    // entries by "name" instead and ignores adType.
    if(token == null) {
      return pickUnitId(AdPreferences.getInstance().getNativePayload(), context,adType);
    } else {
      return pickUnitIdForToken(AdPreferences.getInstance().getNativePayload(), context,token);
    }

  }

  public String getRewardedZoneId(String adType) {
    return pickUnitId(AdPreferences.getInstance().getRewardIdList(),null,adType);

  }

  public String getBannerZoneId(String adType) {
    return pickUnitId(AdPreferences.getInstance().getBannerIdList(),null,adType);

  }

  public String getMrecUnitId(Context context, String adType) {
    return pickUnitId(AdPreferences.getInstance().getMrecPayload(), context,adType);

  }

  public String getBannerPlacementId(String adType) {
    // The placement getters read the lists stored by applyVungleConfig, also without a carrier
    // filter.
    return pickUnitId(AdPreferences.getInstance().getBannerIds(),null,adType);

  }

  public String getInterstitialPlacementId(String adType) {
    return pickUnitId(AdPreferences.getInstance().getInterstitialList(),null, adType);
  }

  public long getInterstitialTimeout() {
    return AdPreferences.getInstance().getInterstitialTimeout();
  }

  public void setInterstitialTimeout(long timeoutMs) {
    AdPreferences.getInstance().setInterstitialTimeout(timeoutMs);
  }

  public long getBannerTimeout() {
    return AdPreferences.getInstance().getBannerTimeout();
  }

  public void setBannerTimeout(long timeoutMs) {
    AdPreferences.getInstance().setBannerTimeout(timeoutMs);
  }

  public int getInterstitialShowLimit() {
    return AdPreferences.getInstance().getInterstitialShowLimit();
  }

  public void setInterstitialShowLimit(int showLimit) {
    AdPreferences.getInstance().setInterstitialShowLimit(showLimit);
  }

  public long getInterstitialLimitWindow() {
    return AdPreferences.getInstance().getInterstitialLimitWindow();
  }

  public void setInterstitialLimitWindow(long limitWindow) {
    AdPreferences.getInstance().setInterstitialLimitWindow(limitWindow);
  }

  public String getChartboostAppId() {
    return AdPreferences.getInstance().getChartboostAppId();
  }

  public void setRewardTimeoutMs(long rewardTimeout) {
    AdPreferences.getInstance().setRewardTimeoutMs(rewardTimeout);
  }

  public void setInterstitialMinInterval(long minInterval) {
    AdPreferences.getInstance().setInterstitialMinInterval(minInterval);
  }

  public String getInterstitialType() {
    return AdPreferences.getInstance().getInterstitialType();
  }

  public void setInterstitialType(String interstitialType) {
    AdPreferences.getInstance().setInterstitialType(interstitialType);
  }

  public String getBannerIds() {
    return AdPreferences.getInstance().getBannerIds();
  }

  public void setBannerIdList(String bannerIds) {
    if (bannerIds != null) {
      AdPreferences.getInstance().setBannerIdList(bannerIds);
    }
  }

  public void setInterstitialIdList(String interstitialIds) {
    if (interstitialIds != null) {
      AdPreferences.getInstance().setInterstitialIdList(interstitialIds);
    }
  }

  public void setRewardIdList(String rewardIds) {
    if (rewardIds != null) {
      AdPreferences.getInstance().setRewardIdList(rewardIds);
    }
  }

  public void setIronSourceAppKey(String appKey) {
    AdPreferences.getInstance().setIronSourceAppKey(appKey);
  }

  public String getIronSourceAppKey() {
    return AdPreferences.getInstance().getIronSourceAppKey();
  }

  public void setAppLovinSdkKey(String sdkKey) {
    if (sdkKey != null) {
      AdPreferences.getInstance().setAppLovinSdkKey(sdkKey);
    }
  }

  public String getBannerOrderList() {
    return AdPreferences.getInstance().getBannerOrderList();
  }

  public void setBannerOrderList(String bannerList) {
    AdPreferences.getInstance().setBannerOrderList(bannerList);
  }

  public String getBannerType() {
    return AdPreferences.getInstance().getBannerType();
  }

  public void setBannerType(String bannerType) {
    AdPreferences.getInstance().setBannerType(bannerType);
  }

  // chartboost

  public void setChartboostAppId(String appId) {
    AdPreferences.getInstance().setChartboostAppId(appId);
  }

  public void setAppSecret(String appSecret) {
    AdPreferences.getInstance().setAppSecret(appSecret);
  }

  public String getAppSecret() {
    return AdPreferences.getInstance().getAppSecret();
  }

  public long getMrecTimeout() {
    return AdPreferences.getInstance().getMrecTimeout();
  }

  public void setMrecTimeout(long mrecTimout) {
    AdPreferences.getInstance().setMrecTimeout(mrecTimout);
  }

  public long getNativeTimeout() {
    return AdPreferences.getInstance().getNativeTimeout();
  }

  public void setNativeTimeout(long nativeTimeout) {
    AdPreferences.getInstance().setNativeTimeout(nativeTimeout);
  }

  public void setNativeType(String nativeType) {
    AdPreferences.getInstance().setNativeType(nativeType);
  }

  public int getMaxTries() {
    return AdPreferences.getInstance().getMaxTries();
  }

  public int getRewardLimit() {
    return AdPreferences.getInstance().getRewardLimit();
  }

  public String getRewardPayload() {
    return AdPreferences.getInstance().getRewardPayload();
  }

  public void setRewardPayload(String rewardPayload) {
    if (rewardPayload != null) {
      AdPreferences.getInstance().setRewardPayload(rewardPayload);
    }
  }

  public String getAppToken() {
    return AdPreferences.getInstance().getAppToken();
  }

  public void setAppToken(String appToken) {
    if (appToken != null) {
      AdPreferences.getInstance().setAppToken(appToken);
    }
  }

  public void setBannerPayload(String bannerPayload) {
    if (bannerPayload != null) {
      AdPreferences.getInstance().setBannerPayload(bannerPayload);
    }
  }

  public String getBannerPayload() {
    return AdPreferences.getInstance().getBannerPayload();
  }

  public void setInterstitialPayload(String payload) {
    if (payload != null) {
      AdPreferences.getInstance().setInterstitialPayload(payload);
    }
  }

  public String getInterstitialPayload() {
    return AdPreferences.getInstance().getInterstitialPayload();
  }

  public String getMrecPayload() {
    return AdPreferences.getInstance().getMrecPayload();
  }

  public void setMrecPayload(String mrecPayload) {
    if (mrecPayload != null) {
      AdPreferences.getInstance().setMrecPayload(mrecPayload);
    }
  }

  public void setNativePayload(String nativePayload) {
    if (nativePayload != null) {
      AdPreferences.getInstance().setNativePayload(nativePayload);
    }
  }

  public String getOrderPayload() {
    return AdPreferences.getInstance().getOrderPayload();
  }

  public void setOrderPayload(String orderPayload) {
    AdPreferences.getInstance().setOrderPayload(orderPayload);
  }

  public void setEventName(String eventName) {
    AdPreferences.getInstance().setEventName(eventName);
  }

  public void setGdprPartners(String partners) {
    AdPreferences.getInstance().setGdprPartners(partners);
  }

  public void setGdprAccepted(boolean accepted) {
    AdPreferences.getInstance().setGdprAccepted(accepted);
  }

  public boolean isGdprAccepted() {
    return AdPreferences.getInstance().isGdprAccepted();
  }

  public void setPublisherIds(String publishers) {
    AdPreferences.getInstance().setPublisherIds(publishers);
  }

  public String getEventEndpoint() {
    return AdPreferences.getInstance().getEventEndpoint();
  }

  public boolean isDebugEnabled() {
    return AdPreferences.getInstance().isDebugEnabled();
  }

  public String getGdprPartners(){
    return AdPreferences.getInstance().getGdprPartners();
  }

  public String getPublisherIds(){
    return AdPreferences.getInstance().getPublisherIds();
  }

}
