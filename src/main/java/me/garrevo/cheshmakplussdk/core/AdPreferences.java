/*
 * Keeps the SDK's settings and runtime counters in one private SharedPreferences file behind a
 * process-wide singleton. init() must run once with a context before getInstance() returns
 * anything but null, and the constructor opens the file and stamps the first launch time if none
 * is stored. Each setter writes one key with apply(), which updates the in-memory map at once and
 * writes to disk in the background, so a getter called afterwards already sees the new value. When
 * a key is absent, getters return a per-key default: "" for most text, null for the remote config,
 * and fixed numbers or flags for the rest.
 */
package me.garrevo.cheshmakplussdk.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the applied remote config and the ads' runtime state. Some keys are read under more than
 * one name; the aliases are one-line methods.
 */
public class AdPreferences {

  /**
   * Every key below lives in this one file, so a different name would start from an empty store.
   */
  private static final String PREFS_NAME = "garrevo_ad_prefs";

  /**
   * Keys for values taken from the remote config, grouped by network code and then by ad format
   * (in, bn, rw, mr, nb).
   */
  private static final String REMOTE_CONFIG = "remote_config";
  private static final String GDPR_ACCEPTED = "gdpr_accepted";
  private static final String GDPR_PUBLISHERS = "gdpr_publishers";
  private static final String GDPR_PARTNERS = "gdpr_partners";
  private static final String DEBUG_ENABLED = "debug_enabled";
  private static final String BG_COLLECTION = "bg_collection";
  private static final String LOG_ENABLED = "log_enabled";
  private static final String LOG_LEVEL = "log_level";
  private static final String LOG_URL = "log_url";
  private static final String MEDIATION_ENABLED = "mediation_enabled";
  private static final String EVENT = "event";
  private static final String GADS_APP_ID = "gads_app_id";
  private static final String GADS_BANNER_UNITS = "gads_banner_units";
  private static final String GADS_INTER_UNITS = "gads_inter_units";
  private static final String GADS_REWARD_UNITS = "gads_reward_units";
  private static final String GADS_NATIVE_UNITS = "gads_native_units";
  private static final String GADS_MREC_UNITS = "gads_mrec_units";
  private static final String UN_GAME_ID = "un_game_id";
  private static final String UN_BANNER_PID = "un_banner_pid";
  private static final String UN_INTER_PID = "un_inter_pid";
  private static final String UN_REWARD_PID = "un_reward_pid";
  private static final String CH_APP_ID = "ch_app_id";
  private static final String CH_APP_SIGNATURE = "ch_app_signature";
  private static final String IS_APP_KEY = "is_app_key";
  private static final String AL_SDK_KEY = "al_sdk_key";
  private static final String AL_BANNER_ZONES = "al_banner_zones";
  private static final String AL_INTER_ZONES = "al_inter_zones";
  private static final String AL_REWARD_ZONES = "al_reward_zones";
  private static final String VN_APP_ID = "vn_app_id";
  private static final String VN_BANNER_PIDS = "vn_banner_pids";
  private static final String VN_INTER_PIDS = "vn_inter_pids";
  private static final String VN_REWARD_PIDS = "vn_reward_pids";
  private static final String IN_TIMEOUT = "in_timeout";
  private static final String IN_TYPE = "in_type";
  private static final String IN_CAP_WINDOW = "in_cap_window";
  private static final String IN_CAP_MAX = "in_cap_max";
  private static final String IN_MIN_INTERVAL = "in_min_interval";
  private static final String IN_ORDER = "in_order";
  private static final String BN_TIMEOUT = "bn_timeout";
  private static final String BN_TYPE = "bn_type";
  private static final String BN_ORDER = "bn_order";
  private static final String RW_TIMEOUT = "rw_timeout";
  private static final String RW_TYPE = "rw_type";
  private static final String RW_ORDER = "rw_order";
  private static final String MR_TIMEOUT = "mr_timeout";
  private static final String MR_TYPE = "mr_type";
  private static final String MR_ORDER = "mr_order";
  private static final String NB_TIMEOUT = "nb_timeout";
  private static final String NB_TYPE = "nb_type";
  private static final String NB_ORDER = "nb_order";

  /**
   * Keys for runtime state: the request and show counters, the cap window start, timestamps and
   * the reward limit.
   */
  private static final String ADS_ENABLED = "ads_enabled";
  private static final String REQUEST_COUNT = "request_count";
  private static final String IN_CAP_WINDOW_START = "in_cap_window_start";
  private static final String IN_SHOW_COUNT = "in_show_count";
  private static final String IN_LAST_SHOW_TIME = "in_last_show_time";
  private static final String FIRST_LAUNCH_TIME = "first_launch_time";
  private static final String REWARD_LIMIT = "reward_limit";

  /**
   * Null until the first init(); getInstance() returns the field as it stands.
   */
  private static AdPreferences instance;

  private final Context context;
  /**
   * Not final because load() assigns it; every accessor reads through this field.
   */
  private SharedPreferences prefs;

  private AdPreferences(Context context) {
    this.context = context;
    load();
    // Written only when the key is missing, so later constructions leave the first stamp in place
    // across restarts.
    if (!prefs.contains(FIRST_LAUNCH_TIME)) {
      prefs.edit().putLong(FIRST_LAUNCH_TIME, TimeUtils.now()).apply();
    }
  }

  // Creates the store once; later calls return the same instance (the context may then be null).
  public static synchronized AdPreferences init(Context context) {
    if (instance == null) {
      // Only the application context is kept, so the singleton does not hold an activity alive.
      instance = new AdPreferences(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Returns null before any init(). UnityAdapter's refusal() calls init() before every load, so
   * its listeners find an instance here.
   */
  public static AdPreferences getInstance() {
    return instance;
  }

  public void load() {
    // MODE_PRIVATE limits the file to this app. The framework returns the same SharedPreferences
    // object for the same name, so calling load() again gives the same store.
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private String getString(String key) {
    // Missing keys read as "", so callers test with isEmpty rather than for null.
    return prefs.getString(key, "");
  }

  private void putString(String key, String value) {
    // apply() returns at once with no result; a disk write that fails afterwards is not reported
    // to the caller.
    prefs.edit().putString(key, value).apply();
  }

  private void putLong(String key, long value) {
    prefs.edit().putLong(key, value).apply();
  }

  private void putInt(String key, int value) {
    prefs.edit().putInt(key, value).apply();
  }

  private void putBoolean(String key, boolean value) {
    prefs.edit().putBoolean(key, value).apply();
  }

  // remote_config: null when no config is stored

  public String getRemoteConfig() {
    // Unlike the other strings, this one defaults to null, which lets callers tell no stored
    // config apart from an empty one.
    return prefs.getString(REMOTE_CONFIG, null);
  }

  public void setRemoteConfig(String config) {
    putString(REMOTE_CONFIG, config);
  }

  // gdpr, debug, background collection, log

  public boolean isGdprAccepted() {
    // Defaults to true, so consent counts as given until false is stored.
    return prefs.getBoolean(GDPR_ACCEPTED, true);
  }

  public void setGdprAccepted(boolean accepted) {
    putBoolean(GDPR_ACCEPTED, accepted);
  }

  public String getPublisherIds() {
    return getString(GDPR_PUBLISHERS);
  }

  public void setPublisherIds(String publishers) {
    putString(GDPR_PUBLISHERS, publishers);
  }

  public String getGdprPartners() {
    return getString(GDPR_PARTNERS);
  }

  public void setGdprPartners(String partners) {
    putString(GDPR_PARTNERS, partners);
  }

  public boolean isDebugEnabled() {
    // Defaults to false, unlike the consent and collection flags around it.
    return prefs.getBoolean(DEBUG_ENABLED, false);
  }

  public void setDebugEnabled(boolean enabled) {
    putBoolean(DEBUG_ENABLED, enabled);
  }

  public boolean isTrackingEnabled() {
    // Reads the key that setBackgroundCollection writes; defaults to true.
    return prefs.getBoolean(BG_COLLECTION, true);
  }

  public void setBackgroundCollection(boolean bgTracking) {
    putBoolean(BG_COLLECTION, bgTracking);
  }

  public void setLogEnabled(boolean logEnabled) {
    putBoolean(LOG_ENABLED, logEnabled);
  }

  public void setLogLevel(String logLevel) {
    putString(LOG_LEVEL, logLevel);
  }

  public void setLogUrl(String logUrl) {
    putString(LOG_URL, logUrl);
  }

  // Not the lg.u log url above; nothing writes it yet.
  public boolean isMediationEnabled() {
    return prefs.getBoolean(MEDIATION_ENABLED, true);
  }

  public String getEventEndpoint() {
    return getString(EVENT);
  }

  public void setEventName(String eventName) {
    // Writes the same EVENT key that getEventEndpoint reads, so that getter returns the value
    // stored here.
    putString(EVENT, eventName);
  }

  // AdMob (gads): app id and the unit lists; the format tokens read the unit lists

  public String getAppToken() {
    // Text settings under this and the following network groups all default to "" when no config
    // has been applied.
    return getString(GADS_APP_ID);
  }

  public void setAppToken(String appToken) {
    putString(GADS_APP_ID, appToken);
  }

  public String getBannerPayload() {
    return getString(GADS_BANNER_UNITS);
  }

  public String getBannerToken() {
    return getBannerPayload();
  }

  public void setBannerPayload(String bannerPayload) {
    putString(GADS_BANNER_UNITS, bannerPayload);
  }

  public String getInterstitialPayload() {
    return getString(GADS_INTER_UNITS);
  }

  public String getInterstitialToken() {
    return getInterstitialPayload();
  }

  public void setInterstitialPayload(String payload) {
    putString(GADS_INTER_UNITS, payload);
  }

  public String getRewardPayload() {
    return getString(GADS_REWARD_UNITS);
  }

  public String getRewardedToken() {
    return getRewardPayload();
  }

  public void setRewardPayload(String rewardPayload) {
    putString(GADS_REWARD_UNITS, rewardPayload);
  }

  public String getNativePayload() {
    return getString(GADS_NATIVE_UNITS);
  }

  public String getNativeToken() {
    return getNativePayload();
  }

  public void setNativePayload(String nativePayload) {
    putString(GADS_NATIVE_UNITS, nativePayload);
  }

  public String getMrecPayload() {
    return getString(GADS_MREC_UNITS);
  }

  public void setMrecPayload(String mrecPayload) {
    putString(GADS_MREC_UNITS, mrecPayload);
  }

  // Unity (un)

  public String getGroupId() {
    // Read from the game id key; the banner, interstitial and reward GroupId getters below hold
    // placement ids.
    return getString(UN_GAME_ID);
  }

  public void setGroupId(String groupId) {
    putString(UN_GAME_ID, groupId);
  }

  public String getBannerGroupId() {
    return getString(UN_BANNER_PID);
  }

  public void setBannerGroupId(String gid) {
    putString(UN_BANNER_PID, gid);
  }

  public String getInterstitialGroupId() {
    return getString(UN_INTER_PID);
  }

  public void setInterstitialGroupId(String ig) {
    putString(UN_INTER_PID, ig);
  }

  public String getRewardGroupId() {
    return getString(UN_REWARD_PID);
  }

  public void setRewardGroupId(String gid) {
    putString(UN_REWARD_PID, gid);
  }

  // Chartboost (ch)

  public String getChartboostAppId() {
    return getString(CH_APP_ID);
  }

  public void setChartboostAppId(String appId) {
    putString(CH_APP_ID, appId);
  }

  public String getAppSecret() {
    // Read from the app signature key.
    return getString(CH_APP_SIGNATURE);
  }

  public void setAppSecret(String appSecret) {
    putString(CH_APP_SIGNATURE, appSecret);
  }

  // IronSource (is)

  public String getIronSourceAppKey() {
    return getString(IS_APP_KEY);
  }

  public void setIronSourceAppKey(String appKey) {
    putString(IS_APP_KEY, appKey);
  }

  // AppLovin (al)

  public String getAppLovinSdkKey() {
    return getString(AL_SDK_KEY);
  }

  public void setAppLovinSdkKey(String sdkKey) {
    putString(AL_SDK_KEY, sdkKey);
  }

  public String getBannerIdList() {
    return getString(AL_BANNER_ZONES);
  }

  public void setBannerIdList(String bannerIds) {
    putString(AL_BANNER_ZONES, bannerIds);
  }

  public String getInterstitialIdList() {
    return getString(AL_INTER_ZONES);
  }

  public void setInterstitialIdList(String interstitialIds) {
    putString(AL_INTER_ZONES, interstitialIds);
  }

  public String getRewardIdList() {
    return getString(AL_REWARD_ZONES);
  }

  public void setRewardIdList(String rewardIds) {
    putString(AL_REWARD_ZONES, rewardIds);
  }

  // Vungle (vn)

  public String getVungleAppId() {
    return getString(VN_APP_ID);
  }

  public void setVungleAppId(String appId) {
    putString(VN_APP_ID, appId);
  }

  public String getBannerIds() {
    return getString(VN_BANNER_PIDS);
  }

  public void setBannerIds(String bannerList) {
    putString(VN_BANNER_PIDS, bannerList);
  }

  public String getInterstitialList() {
    return getString(VN_INTER_PIDS);
  }

  public void setInterstitialList(String interstitialList) {
    putString(VN_INTER_PIDS, interstitialList);
  }

  public String getRewardList() {
    return getString(VN_REWARD_PIDS);
  }

  public void setRewardList(String rewardList) {
    putString(VN_REWARD_PIDS, rewardList);
  }

  // types.in

  public long getInterstitialTimeout() {
    // 5000 when absent; the banner, mrec and native timeouts default to 2000 and the reward
    // timeout to 10000.
    return prefs.getLong(IN_TIMEOUT, 5000L);
  }

  public void setInterstitialTimeout(long timeoutMs) {
    putLong(IN_TIMEOUT, timeoutMs);
  }

  public String getInterstitialType() {
    // Defaults to "wf", while the banner and mrec types default to "pr"; stored codes come back
    // exactly as they were set.
    return prefs.getString(IN_TYPE, "wf");
  }

  public void setInterstitialType(String interstitialType) {
    putString(IN_TYPE, interstitialType);
  }

  public long getInterstitialLimitWindow() {
    // 0 when absent.
    return prefs.getLong(IN_CAP_WINDOW, 0L);
  }

  public void setInterstitialLimitWindow(long limitWindow) {
    putLong(IN_CAP_WINDOW, limitWindow);
  }

  public int getInterstitialShowLimit() {
    // Integer.MAX_VALUE when absent, so when no limit is stored, an int show count can never go
    // above it.
    return prefs.getInt(IN_CAP_MAX, Integer.MAX_VALUE);
  }

  public int getMaxTries() {
    return getInterstitialShowLimit();
  }

  public void setInterstitialShowLimit(int showLimit) {
    putInt(IN_CAP_MAX, showLimit);
  }

  public long getInterstitialMinInterval() {
    // 0 when absent. An example of how UnityAdapter.show() applies the interval is given there.
    return prefs.getLong(IN_MIN_INTERVAL, 0L);
  }

  public void setInterstitialMinInterval(long minInterval) {
    putLong(IN_MIN_INTERVAL, minInterval);
  }

  public String getOrderPayload() {
    // The interstitial order is stored as one string, as received, like the other formats' orders.
    return getString(IN_ORDER);
  }

  public void setOrderPayload(String orderPayload) {
    putString(IN_ORDER, orderPayload);
  }

  // types.bn

  public long getBannerTimeout() {
    return prefs.getLong(BN_TIMEOUT, 2000L);
  }

  public void setBannerTimeout(long timeoutMs) {
    putLong(BN_TIMEOUT, timeoutMs);
  }

  public String getBannerType() {
    return prefs.getString(BN_TYPE, "pr");
  }

  public void setBannerType(String bannerType) {
    putString(BN_TYPE, bannerType);
  }

  public String getBannerOrderList() {
    return getString(BN_ORDER);
  }

  public String getBannerOrder() {
    return getBannerOrderList();
  }

  public void setBannerOrderList(String bannerList) {
    putString(BN_ORDER, bannerList);
  }

  // types.rw

  public long getRewardTimeout() {
    return prefs.getLong(RW_TIMEOUT, 10000L);
  }

  public void setRewardTimeoutMs(long rewardTimeout) {
    putLong(RW_TIMEOUT, rewardTimeout);
  }

  public void setRewardType(String rewardType) {
    putString(RW_TYPE, rewardType);
  }

  public String getRewardOrder() {
    return getString(RW_ORDER);
  }

  public void setRewardOrder(String order) {
    putString(RW_ORDER, order);
  }

  // types.mr

  public long getMrecTimeout() {
    return prefs.getLong(MR_TIMEOUT, 2000L);
  }

  public void setMrecTimeout(long mrecTimeout) {
    putLong(MR_TIMEOUT, mrecTimeout);
  }

  public String getMrecType() {
    return prefs.getString(MR_TYPE, "pr");
  }

  public void setMrecType(String mrecType) {
    putString(MR_TYPE, mrecType);
  }

  public String getMrecOrder() {
    return getString(MR_ORDER);
  }

  public void setMrecOrder(String order) {
    putString(MR_ORDER, order);
  }

  // types.nb

  public long getNativeTimeout() {
    return prefs.getLong(NB_TIMEOUT, 2000L);
  }

  public void setNativeTimeout(long nativeTimeout) {
    putLong(NB_TIMEOUT, nativeTimeout);
  }

  public void setNativeType(String nativeType) {
    putString(NB_TYPE, nativeType);
  }

  public String getNativeOrder() {
    return getString(NB_ORDER);
  }

  public void setNativeOrder(String order) {
    putString(NB_ORDER, order);
  }

  // runtime state

  // Nothing writes it: ads stay enabled.
  public boolean isAdvertiseEnabled() {
    // UnityAdapter's refusal() turns false into the failure "Advertise not enable".
    return prefs.getBoolean(ADS_ENABLED, true);
  }

  public void recordRequest() {
    // Read, add one, write: an absent counter reads as 0, so the first call stores 1 and the fifth
    // stores 5.
    putLong(REQUEST_COUNT, prefs.getLong(REQUEST_COUNT, 0L) + 1);
  }

  public long getLimitWindowStart() {
    // 0 when absent, meaning no window start has been recorded.
    return prefs.getLong(IN_CAP_WINDOW_START, 0L);
  }

  public void setLimitWindowStart(long windowStart) {
    putLong(IN_CAP_WINDOW_START, windowStart);
  }

  public int getInterstitialShowCount() {
    // Incremented by UnityAdapter's interstitial onStart; 0 when absent.
    return prefs.getInt(IN_SHOW_COUNT, 0);
  }

  public void setInterstitialShowCount(int count) {
    putInt(IN_SHOW_COUNT, count);
  }

  public long getLastInterstitialShowTime() {
    // 0 when absent, which UnityAdapter.show() treats as no show yet and lets the show through.
    return prefs.getLong(IN_LAST_SHOW_TIME, 0L);
  }

  public void setLastInterstitialShowTime(long time) {
    putLong(IN_LAST_SHOW_TIME, time);
  }

  public long getFirstLaunchTime() {
    // Holds the constructor's stamp; it reads 0 only when the key is missing.
    return prefs.getLong(FIRST_LAUNCH_TIME, 0L);
  }

  public int getRewardLimit() {
    // 0 when absent.
    return prefs.getInt(REWARD_LIMIT, 0);
  }
}
