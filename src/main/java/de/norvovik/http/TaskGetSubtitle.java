/*
 * Streams the subtitle body into file and reports a false result from FileManager as an
 * IOException naming the file.
 */
package de.norvovik.http;

import de.norvovik.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes the subtitle file to file.
 */
public class TaskGetSubtitle extends HttpClientTask {

    /**
     * Must be set before onProcess runs.
     */
    public File file;

    @Override
    public void onProcess( InputStream i_InputStream ) throws IOException {
        if ( !FileManager.putContent( file, i_InputStream ) ) {
            throw new IOException( "cannot write subtitle " + file );
        }
    }
}
