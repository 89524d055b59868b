/*
 * Parses the token JSON into the video URL, the encryption flag, an optional poster URL and a list
 * of SubTitleInfo entries, wrapping JSON errors in IOException.
 */
package de.norvovik.http;

import de.norvovik.io.StreamUtil;
import de.norvovik.utils.SubTitleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the movie token: {"videoUrl": "...", "encrypted": false, "posterUrl": "...",
 * "subtitles": [{"language": "Deutsch", "url": "...?id=<file name>"}]}.
 * videoUrl is required; the rest may be missing.
 */
public class TaskRequestToken extends HttpClientTask {

    public String videoUrl;
    public boolean isEncrypted;
    public String posterUrl;
    public ArrayList<SubTitleInfo> subtitles;

    @Override
    public void onProcess( InputStream i_InputStream ) throws IOException {
        try {
            final JSONObject json = new JSONObject( StreamUtil.readString( i_InputStream ) );
            videoUrl = json.getString( "videoUrl" );
            // A missing key reads as false.
            isEncrypted = json.optBoolean( "encrypted", false );
            // isNull is true both for a missing key and for JSON null, so either case leaves
            // posterUrl null rather than the text "null".
            posterUrl = json.isNull( "posterUrl" ) ? null : json.getString( "posterUrl" );

            // Always replaced by a new list, empty when the key is absent, so subtitles is never
            // null after a normal return.
            subtitles = new ArrayList<SubTitleInfo>();
            final JSONArray array = json.optJSONArray( "subtitles" );
            if ( array != null ) {
                for ( int i = 0; i < array.length(); i++ ) {
                    // Each entry needs both language and url; one missing key aborts the whole
                    // parse with IOException and leaves the list partly filled.
                    final JSONObject entry = array.getJSONObject( i );
                    final SubTitleInfo subtitle = new SubTitleInfo();
                    subtitle.aLanguage = entry.getString( "language" );
                    subtitle.aUrl = entry.getString( "url" );
                    subtitles.add( subtitle );
                }
            }
        } catch ( final JSONException e ) {
            throw new IOException( e );
        }
    }
}
