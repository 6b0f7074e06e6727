// Stand-in of the Vungle SDK for builds and tests; not the vendor's code.
package com.vungle.warren;

public class AdConfig {

    public enum AdSize {
        /**
         * Only two sizes; Vungle also has others, such as BANNER_SHORT.
         */
        BANNER, BANNER_LEADERBOARD
    }
}
