/*
 * Streams the poster body into the file at filePath and reports a false result from FileManager as
 * an IOException.
 */
package de.norvovik.http;

import de.norvovik.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes the poster image to filePath.
 */
public class TaskGetPoster extends HttpClientTask {

    /**
     * Must be set before onProcess runs; a null path makes new File throw NullPointerException.
     */
    public String filePath;

    @Override
    public void onProcess( InputStream i_InputStream ) throws IOException {
        if ( !FileManager.putContent( new File( filePath ), i_InputStream ) ) {
            throw new IOException( "cannot write poster " + filePath );
        }
    }
}
