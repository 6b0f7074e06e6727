// Stand-in of the Google Mobile Ads SDK for builds and tests; not the vendor's code.
package com.google.android.gms.ads.reward;

public final class RewardItem {

    RewardItem() {
    }
}
