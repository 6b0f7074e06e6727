// Stand-in of the Vungle SDK for builds and tests; not the vendor's code.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {

    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
