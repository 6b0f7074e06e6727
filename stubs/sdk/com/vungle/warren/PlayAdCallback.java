// Stand-in of the Vungle SDK for builds and tests; not the vendor's code.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {

    void onAdStart(String placementId);

    void onAdEnd(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, VungleException exception);

    void onAdClick(String placementId);

    void onAdRewarded(String placementId);

    void onAdLeftApplication(String placementId);

    void onAdViewed(String placementId);
}
