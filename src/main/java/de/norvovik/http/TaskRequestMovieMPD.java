/*
 * Pull-parses the manifest stream only as far as the first MarlinContentId start tag and keeps its
 * trimmed text; parser errors and an absent element both end in IOException.
 */
package de.norvovik.http;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a DASH manifest and keeps the text of its first MarlinContentId element (the Marlin
 * ContentProtection). A manifest without one fails.
 */
public class TaskRequestMovieMPD extends HttpClientTask {

    public String aContentId;

    @Override
    public void onProcess( InputStream i_InputStream ) throws IOException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName returns the local name, so the element still matches
            // when it carries a namespace prefix.
            parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, true );
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput( i_InputStream, null );
            for ( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next() ) {
                if ( event == XmlPullParser.START_TAG && "MarlinContentId".equals( parser.getName() ) ) {
                    aContentId = parser.nextText().trim();
                    return;
                }
            }
        } catch ( final XmlPullParserException e ) {
            throw new IOException( e );
        }
        throw new IOException( "no MarlinContentId in manifest" );
    }
}
