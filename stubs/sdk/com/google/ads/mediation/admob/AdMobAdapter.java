// Stand-in of the Google Mobile Ads SDK for builds and tests; not the vendor's code.
package com.google.ads.mediation.admob;

/** Only used as the key of AdRequest.Builder.addNetworkExtrasBundle. */
public final class AdMobAdapter {
}
