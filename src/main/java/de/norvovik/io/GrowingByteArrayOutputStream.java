package de.norvovik.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Collects a response body in memory; getInputStream reads back what was written so far, without
 * copying it.
 */
public class GrowingByteArrayOutputStream extends ByteArrayOutputStream {

    public synchronized InputStream getInputStream() {
        return new ByteArrayInputStream( buf, 0, count );
    }
}
