// Stand-in for the DRM runtime, which no registry serves: only what the app's code calls.
package com.intertrust.wasabi;

/**
 * Holds no keys and takes no licence: processServiceToken always refuses, so the licence check
 * keeps every DRM stream out.
 */
public final class Runtime {

    private static boolean sPersonalized;

    private Runtime() {
    }

    public static void initialize( String path ) throws ErrorCodeException {
    }

    public static boolean isPersonalized() {
        return sPersonalized;
    }

    public static void personalize() throws ErrorCodeException {
        sPersonalized = true;
    }

    public static void processServiceToken( String token ) throws ErrorCodeException {
        throw new ErrorCodeException( -1, "no licence can be processed" );
    }
}
