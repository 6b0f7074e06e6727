// Stand-in of the Vungle SDK for builds and tests; not the vendor's code.
package com.vungle.warren;

import android.content.Context;
import android.view.View;

/** A plain view; made by Banners.getBanner. */
public class VungleBanner extends View {

    /**
     * A blank view; Vungle's banner shows the ad.
     */
    VungleBanner(Context context) {
        super(context);
    }
}
