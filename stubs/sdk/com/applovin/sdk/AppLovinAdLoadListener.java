// Stand-in of the AppLovin SDK for builds and tests; not the vendor's code.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
