/*
 * Parses the app-data JSON body into two packed colour ints; JSON errors come out as IOException,
 * so callers see a single checked failure type.
 */
package de.norvovik.http;

import android.graphics.Color;

import de.norvovik.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app colours: {"backgroundColor": "#202020", "iconTint": "#FFC107"}.
 */
public class TaskAppData extends HttpClientTask {

    public int backgroundColor;
    public int iconTint;

    @Override
    public void onProcess( InputStream i_InputStream ) throws IOException {
        try {
            final JSONObject json = new JSONObject( StreamUtil.readString( i_InputStream ) );
            // A missing key throws JSONException, which is wrapped below; a malformed colour
            // string throws IllegalArgumentException from parseColor, which passes through
            // unwrapped.
            backgroundColor = Color.parseColor( json.getString( "backgroundColor" ) );
            iconTint = Color.parseColor( json.getString( "iconTint" ) );
        } catch ( final JSONException e ) {
            throw new IOException( e );
        }
    }
}
