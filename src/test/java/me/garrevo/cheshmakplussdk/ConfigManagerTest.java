/*
 * Robolectric tests of ConfigManager's remote config. Configs are written with single quotes that
 * are swapped for double quotes, then stored and applied. The tests check that each section
 * reaches its getter, that a second apply changes nothing, and that the stored text stays as
 * given. They also check that an account still listed survives a new config. Finally they check
 * how unit ids are picked by carrier and unit name, and which error string each kind of miss
 * returns. The carrier comes from the operator name set on Robolectric's TelephonyManager shadow.
 */
package me.garrevo.cheshmakplussdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import me.garrevo.cheshmakplussdk.advertise.GarrevoNativeBannerAd.Token;
import me.garrevo.cheshmakplussdk.core.AdPreferences;
import me.garrevo.cheshmakplussdk.core.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

  /**
   * gdpr is not accepted, db is on, and accounts are given for six networks. Each type has its own
   * timeout, 7001 to 7005, so a mix-up between types would show. The two AdMob banner units differ
   * only in carrier: ir and mci.
   */
  private static final String CONFIG = json("{'gdpr':{'a':false,'pub':['p1'],'pa':'pa1'},'db':true,"
      + "'bgc':false,'lg':{'e':true,'l':'fa','u':'lu'},'networks':{"
      + "'gads':{'acs':[{'a':'gapp','b':[{'id':'b-ir','tname':'m','cr':'ir'},"
      + "{'id':'b-mci','tname':'m','cr':'mci'}],'in':[{'id':'g-in','tname':'m','cr':'mci'}],"
      + "'rw':[{'id':'g-rw','tname':'m'}],'mr':[{'id':'g-mr','tname':'m','cr':'all'}],"
      + "'nb':[{'id':'nb-a','name':'a'},{'id':'nb-b','name':'b','cr':'mci'}]}]},"
      + "'al':{'acs':[{'keyId':'alkey','bnl':[{'zoneId':'al-bn','tname':'m'}],"
      + "'inl':[{'zoneId':'al-in','tname':'m'}],'rwl':[{'zoneId':'al-rw','tname':'m'}]}]},"
      + "'vn':{'acs':[{'appId':'vnapp','bnl':[{'id':'vn-bn','tname':'m'}],"
      + "'inl':[{'id':'vn-in','tname':'m'}],'rwl':[{'id':'vn-rw','tname':'m'}]}]},"
      + "'un':{'acs':[{'gId':'ungame','bn':{'pid':'un-bn'},'in':{'pid':'un-in'},'rw':{'pid':'un-rw'}}]},"
      + "'is':{'acs':[{'appKey':'iskey'}]},'ch':{'acs':[{'appId':'chapp','appS':'chsig'}]}},"
      + "'types':{'in':{'mxt':7001,'type':'wf','fqc':{'p':60000,'c':3},'dl':30000,'order':" + order("al")
      + "},'bn':{'mxt':7002,'type':'pr','order':" + order("un") + "},'rw':{'mxt':7003,'type':'pr','order':"
      + order("is") + "},'mr':{'mxt':7004,'type':'pr','order':" + order("admob")
      + "},'nb':{'mxt':7005,'type':'pr','order':" + order("vn") + "}}}");

  private Application app;
  private ConfigManager cm;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    app = RuntimeEnvironment.getApplication();
    AdPreferences.init(app);
    cm = ConfigManager.getInstance();
  }

  private static String json(String s) {
    // Works only because no value in these configs holds a quote of its own.
    return s.replace('\'', '"');
  }

  private static String order(String network) {
    // A one-entry order for a network with unit name m and p 1; the same text is what each order
    // getter must return.
    return json("[{'name':'" + network + "','tname':'m','p':1}]");
  }

  private void apply(String config) {
    // The same two steps ConfigHolder.setConfig takes, without its ad refresh.
    cm.setRemoteConfig(config);
    cm.applyRemoteConfig();
  }

  private void carrier(String operator) {
    // Sets the operator name that DeviceInfo.getCarrier reads and ConfigManager maps to a carrier
    // code.
    shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName(operator);
  }

  @Test
  public void everySectionReachesItsReaderAndAgainOnSecondApply() {
    // Under MCI the carrier-specific banner b-mci is expected rather than b-ir.
    carrier("MCI");
    apply(CONFIG);
    // The second pass runs after the applyRemoteConfig at the end of the first, so a repeated
    // apply must give the same values.
    for (int pass = 0; pass < 2; pass++) {
      assertFalse(cm.isGdprAccepted());
      assertTrue(cm.isDebugEnabled());
      assertFalse(cm.isTrackingEnabled());
      // each loader's order and timeout
      assertEquals(order("al"), cm.getOrderPayload());
      assertEquals(7001, cm.getInterstitialTimeout());
      assertEquals(order("un"), cm.getBannerOrderList());
      assertEquals(7002, cm.getBannerTimeout());
      assertEquals(order("is"), cm.getRewardOrder());
      assertEquals(7003, cm.getRewardTimeout());
      assertEquals(order("admob"), cm.getMrecOrder());
      assertEquals(7004, cm.getMrecTimeout());
      assertEquals(order("vn"), cm.getNativeOrder());
      assertEquals(7005, cm.getNativeTimeout());
      // interstitial cap and throttle
      assertEquals(60000, cm.getInterstitialLimitWindow());
      assertEquals(3, cm.getInterstitialShowLimit());
      assertEquals(30000, cm.getInterstitialMinInterval());
      // AdMob by carrier and token
      assertEquals("gapp", cm.getAppToken());
      assertEquals("b-mci", cm.getBannerUnitId(app, "m"));
      assertEquals("g-in", cm.getInterstitialUnitId(app, "m"));
      assertEquals("g-rw", cm.getRewardedUnitId(app, "m"));
      assertEquals("g-mr", cm.getMrecUnitId(app, "m"));
      // Token.B selects the native unit named b, which is also the one marked for mci.
      assertEquals("nb-b", cm.getNativeUnitId(app, Token.B, "m"));
      // AppLovin, Vungle, Unity, IronSource, Chartboost
      assertEquals("alkey", cm.getAppLovinSdkKey());
      assertEquals("al-bn", cm.getBannerZoneId("m"));
      assertEquals("al-in", cm.getInterstitialZoneId("m"));
      assertEquals("al-rw", cm.getRewardedZoneId("m"));
      assertEquals("vnapp", cm.getVungleAppId());
      assertEquals("vn-bn", cm.getBannerPlacementId("m"));
      assertEquals("vn-in", cm.getInterstitialPlacementId("m"));
      assertEquals("vn-rw", cm.getRewardedPlacementId("m"));
      assertEquals("ungame", cm.getGroupId());
      assertEquals("un-bn", cm.getBannerGroupId());
      assertEquals("un-in", cm.getInterstitialGroupId());
      assertEquals("un-rw", cm.getRewardGroupId());
      assertEquals("iskey", cm.getIronSourceAppKey());
      assertEquals("chapp", cm.getChartboostAppId());
      assertEquals("chsig", cm.getAppSecret());
      // nb.type must not overwrite the stored config
      assertEquals(CONFIG, cm.getRemoteConfig());
      cm.applyRemoteConfig();
    }
  }

  /**
   * Lists the same ids as Unity game ids, IronSource app keys and Chartboost app ids, so one
   * assert covers all three networks.
   */
  private static String accounts(String... ids) {
    String un = "";
    String is = "";
    String ch = "";
    for (String id : ids) {
      un += ",{'gId':'" + id + "'}";
      is += ",{'appKey':'" + id + "'}";
      ch += ",{'appId':'" + id + "','appS':'s'}";
    }
    // substring(1) drops the leading comma, so with no ids it would throw.
    return json("{'networks':{'un':{'acs':[" + un.substring(1) + "]},'is':{'acs':[" + is.substring(1)
        + "]},'ch':{'acs':[" + ch.substring(1) + "]}}}");
  }

  private void assertAccount(String id) {
    assertEquals(id, cm.getGroupId());
    assertEquals(id, cm.getIronSourceAppKey());
    assertEquals(id, cm.getChartboostAppId());
  }

  @Test
  public void accountStillListedIsKeptOtherwiseReplaced() {
    apply(accounts("k2"));
    // a random pick would leave k2 with odds of (1/3)^8 per network
    for (int i = 0; i < 8; i++) {
      // k2 is still listed, so each apply must keep it.
      apply(accounts("k1", "k2", "k3"));
      assertAccount("k2");
    }
    // Once k2 is no longer listed, the only remaining account, k3, replaces it.
    apply(accounts("k3"));
    assertAccount("k3");
  }

  @Test
  public void pickUnitIdMatchesCarrierAndNamePerItemAndNamesEachError() {
    // With no config applied and no operator set, the getter returns an empty string.
    assertEquals("", cm.getBannerUnitId(app, "m"));
    carrier("MTN Irancell");
    // the carrier matches only the first item, the name only the second
    cm.setBannerPayload(json("[{'id':'x','tname':'o','cr':'ir'},{'id':'y','tname':'m','cr':'mci'}]"));
    // No single item matches both carrier and name, so only the bare error prefix comes back.
    assertEquals("error:", cm.getBannerUnitId(app, "m"));
    cm.setNativePayload(json("[{'id':'x','name':'a','cr':'mci'},{'id':'y','name':'b','cr':'ir'}]"));
    // Native units match on carrier and token name: item a is for mci and item b for ir, so
    // neither matches Token.A under Irancell.
    assertEquals("error:", cm.getNativeUnitId(app, Token.A, "m"));
    // A token with no unit of its name gets a message of its own that names the token.
    assertEquals("error:tkn err: C", cm.getNativeUnitId(app, Token.C, "m"));
    carrier("MCI");
    // Under MCI the second banner item matches both carrier and name.
    assertEquals("y", cm.getBannerUnitId(app, "m"));
    // Item a is now for the current carrier as well, so Token.A finds it.
    assertEquals("x", cm.getNativeUnitId(app, Token.A, "m"));
    cm.setMrecPayload(json("[{'id':'z','tname':'m','cr':'ir'}]"));
    // The only item is for ir, so under MCI the message reports that the carrier is not available.
    assertEquals("error:carrier not available", cm.getMrecUnitId(app, "m"));
    // AppLovin and Vungle pass no context: the carrier is not checked
    cm.setBannerIdList(json("[{'zoneId':'z','tname':'m','cr':'ir'}]"));
    assertEquals("z", cm.getBannerZoneId("m"));
    cm.setInterstitialPayload("[]");
    // An empty payload returns a message of its own.
    assertEquals("error:unit id 0", cm.getInterstitialUnitId(app, "m"));
  }
}
