// Stand-in for the DRM runtime, which no registry serves: only what the app's code calls.
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {

    private final int mErrorCode;

    public ErrorCodeException( int errorCode, String message ) {
        super( message );
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
