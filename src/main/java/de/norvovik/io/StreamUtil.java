package de.norvovik.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Copies everything from in to out. Neither stream is closed.
     */
    public static void pump( InputStream in, OutputStream out ) throws IOException {
        final byte[] buffer = new byte[8192];
        int len;
        while ( ( len = in.read( buffer ) ) != -1 ) {
            out.write( buffer, 0, len );
        }
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String readString( InputStream in ) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        pump( in, out );
        return out.toString( "UTF-8" );
    }
}
