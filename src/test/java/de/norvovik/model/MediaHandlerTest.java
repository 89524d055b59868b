/*
 * Runs a MediaHandler against a small HTTP backend on the loopback interface and checks what
 * reaches its listener callbacks. The backend answers /api/token with a JSON body naming a video,
 * a poster and subtitle URLs, answers /api/appdata with status 500, and answers every other path
 * with a one-cue SRT text. The callbacks arrive asynchronously, so each test stores what arrived
 * in result and waits until that field is set. Each call of handler creates a server, and the
 * @After hook stops it.
 */
package de.norvovik.model;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import de.norvovik.TestSupport;
import de.norvovik.utils.SubTitleInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith( RobolectricTestRunner.class )
public class MediaHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Stays null until a listener callback fires; JUnit 4 makes a new instance for each test, so
     * it starts null every time. The success callback stores url, subtitles and poster, while the
     * failure callback stores only the message.
     */
    private Object[] result;

    /** A backend whose token names files with the given ids; its app data fails with 500. */
    private MediaHandler handler( String posterId, String... subtitleUrls ) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final StringBuilder json = new StringBuilder( "{\"videoUrl\": \"" + base + "/v.mp4\", \"posterUrl\": \"" + base
                + "/f?id=" + posterId + "\", \"subtitles\": [" );
        for ( int i = 0; i < subtitleUrls.length; i++ ) {
            // The comma goes only before the second and later entries, and the language is "L"
            // plus the index, so an assertion can tell which entry survived.
            json.append( i == 0 ? "" : "," ).append( "{\"language\": \"L" + i + "\", \"url\": \"" + base + subtitleUrls[i] + "\"}" );
        }
        final String token = json.append( "]}" ).toString();
        // HttpServer matches the longest registered prefix, so this single "/" context receives
        // every request.
        server.createContext( "/", ex -> {
            final String path = ex.getRequestURI().getPath();
            final byte[] body = ( path.equals( "/api/token" ) ? token : "1\n00:00:00,500 --> 00:00:02,500\nHallo\n" )
                    .getBytes( StandardCharsets.UTF_8 );
            // Only /api/appdata gets status 500, and it still carries the SRT body of fixed
            // length.
            ex.sendResponseHeaders( path.equals( "/api/appdata" ) ? 500 : 200, body.length );
            ex.getResponseBody().write( body );
            ex.close();
        } );
        server.start();
        final MediaHandler handler = new MediaHandler( app );
        handler.buildBaseUrl( app, "127.0.0.1:" + server.getAddress().getPort() );
        return handler;
    }

    @After
    public void stop() {
        server.stop( 0 );
    }

    @Test
    public void idsLeavingTheirDirectoryOrMissingAreDropped() throws Exception {
        // The poster id "../p" and the subtitle id "../x" leave their directory, and "/f" has no
        // id at all, so only "mh-good.srt" is expected to survive.
        handler( "../p", "/f?id=mh-good.srt", "/f?id=../x", "/f" ).requestMovieToken( "h1", new MediaHandler.RequestMovieTokenListener() {
            public void onRequestMovieTokenSuccess( String url, boolean drm, SubTitleInfo[] subtitles, String contentId, String poster, String hash ) {
                result = new Object[] { url, subtitles, poster };
            }
            public void onRequestMovieTokenFailure( String message ) {
                result = new Object[] { message };
            }
        } );
        TestSupport.waitFor( () -> result != null, 5000 );
        // If the failure callback fired instead, result has one element and this line fails with
        // an index error.
        final SubTitleInfo[] subtitles = (SubTitleInfo[]) result[1];
        assertEquals( 1, subtitles.length );
        // L0 belongs to the first entry, which shows that the surviving subtitle is mh-good.srt
        // and that it was downloaded to a file.
        assertEquals( "L0", subtitles[0].aLanguage );
        assertTrue( new File( subtitles[0].aFilePath ).isFile() );
        assertNull( result[2] );
    }

    @Test
    public void appDataErrorReachesFailure() throws Exception {
        // No subtitles are needed here; getAppData requests /api/appdata, which this backend fails
        // with 500.
        handler( "p" ).getAppData( new MediaHandler.GetAppDataListener() {
            public void onGetAppDataSuccess( String message ) {
                result = new Object[] { "success" };
            }
            public void onGetAppDataFailure( String message ) {
                result = new Object[] { "failure" };
            }
        } );
        TestSupport.waitFor( () -> result != null, 5000 );
        assertEquals( "failure", result[0] );
    }
}
