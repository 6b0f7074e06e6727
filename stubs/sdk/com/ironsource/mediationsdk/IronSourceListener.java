// Stand-in of the IronSource SDK for builds and tests; not the vendor's code.
package com.ironsource.mediationsdk;

/** Answers to IronSource.load and IronSource.show. */
public interface IronSourceListener {

    void onLoaded(String adUnit);

    void onFailed(String adUnit, String message);

    void onStart(String adUnit);

    void onClick(String adUnit);

    void onReward(String adUnit);

    void onClose(String adUnit);
}
