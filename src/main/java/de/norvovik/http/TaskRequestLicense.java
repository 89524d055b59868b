package de.norvovik.http;

import de.norvovik.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the licence answer: the body is the service token for the DRM runtime.
 */
public class TaskRequestLicense extends HttpClientTask {

    public String aData;

    @Override
    public void onProcess( InputStream i_InputStream ) throws IOException {
        aData = StreamUtil.readString( i_InputStream );
    }
}
