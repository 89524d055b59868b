// Stand-in for the DRM runtime, which no registry serves: only what the app's code calls.
package com.intertrust.wasabi.media;

import com.intertrust.wasabi.ErrorCodeException;

/**
 * Decrypts nothing: the stream's URL is handed on as it is.
 */
public class PlaylistProxy {

    public enum MediaSourceType {
        DASH
    }

    public static class MediaSourceParams {
    }

    public void start() throws ErrorCodeException {
    }

    public void stop() throws ErrorCodeException {
    }

    public String makeUrl( String url, MediaSourceType type, MediaSourceParams params ) throws ErrorCodeException {
        return url;
    }
}
