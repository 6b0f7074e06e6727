// Stand-in of the Chartboost SDK for builds and tests; not the vendor's code.
package com.chartboost.sdk;

/** Answers to Chartboost.load and Chartboost.show. */
public interface ChartboostListener {

    void onLoaded(String adType);

    void onFailed(String adType, String message);

    void onStart(String adType);

    void onClick(String adType);

    void onReward(String adType);

    void onClose(String adType);
}
