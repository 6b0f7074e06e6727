// Stand-in of the Google Play services ads identifier for builds and tests; not the vendor's code.
package com.google.android.gms.ads.identifier;

/** Empty: the project only looks this class up by name (Chartboost needs it). */
public class AdvertisingIdClient {
}
