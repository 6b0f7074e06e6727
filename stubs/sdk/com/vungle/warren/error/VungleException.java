// Stand-in of the Vungle SDK for builds and tests; not the vendor's code.
package com.vungle.warren.error;

public class VungleException extends Exception {

    /**
     * Vungle builds this from an error code, not a message.
     */
    public VungleException(String message) {
        super(message);
    }
}
