/*
 * Plays HLS playlists from a local HTTP server through a BerlinuxPlayer built on
 * ProofitHlsRendererBuilder and records what the player reports through this class's listener
 * callbacks. The state, error and text fields are volatile because callbacks write them while the
 * test waits on them with waitFor. Every player made is kept in a list so that @After can release
 * it before the server stops. One test checks the path to a ready state, the duration and the
 * subtitles, and the other checks that a missing playlist and one that is not HLS each end in
 * onError.
 */
package de.norvovik.player_impl;

import static de.norvovik.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer.ParserException;
import com.sun.net.httpserver.HttpServer;

import de.norvovik.utils.SubTitleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class ProofitHlsRendererBuilderTest implements BerlinuxPlayer.Listener, BerlinuxPlayer.TextListener {

    private HttpServer aServer;
    private final List<BerlinuxPlayer> aPlayers = new ArrayList<>();
    /**
     * The tests compare this with 4 and 1, which are the values of ExoPlayer.STATE_READY and
     * STATE_IDLE.
     */
    private volatile int aState;
    private volatile Exception aError;
    private volatile String aText;

    @Before
    public void serve() throws IOException {
        aServer = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        // Two segments of 2.5 s and 1.5 s add up to 4.0 s, which is the 4000 ms expected from
        // getDuration.
        serve( "/ok.m3u8", "#EXTM3U\n#EXTINF:2.5,\na.ts\n#EXTINF:1.5,\nb.ts\n" );
        // This playlist lacks the #EXTM3U header, and the test expects a ParserException for it.
        serve( "/plain.m3u8", "#EXTINF:2.5,\na.ts\n" );
        aServer.start();
    }

    private void serve( String path, String body ) {
        // Each path gets its own context, so a path without one, such as /missing.m3u8, receives
        // HttpServer's default 404.
        aServer.createContext( path, exchange -> {
            final byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 200, bytes.length );
            exchange.getResponseBody().write( bytes );
            exchange.close();
        } );
    }

    @After
    public void stop() {
        // Players are released before the server stops.
        aPlayers.forEach( BerlinuxPlayer::release );
        aServer.stop( 0 );
    }

    private BerlinuxPlayer prepare( String path, SubTitleInfo[] subtitles ) {
        final String url = "http://127.0.0.1:" + aServer.getAddress().getPort() + path;
        final BerlinuxPlayer player = new BerlinuxPlayer( new ProofitHlsRendererBuilder( "test", url, null, subtitles ) );
        aPlayers.add( player );
        // The listeners are attached before prepare, so no early callback is missed.
        player.addListener( this );
        player.setTextListener( this );
        player.prepare();
        return player;
    }

    @Test
    public void playlistReachesReadyWithSummedDurationAndSubtitles() throws Exception {
        final SubTitleInfo deutsch = new SubTitleInfo();
        deutsch.aLanguage = "Deutsch";
        deutsch.aFilePath = new File( "stubs/catalogue/a1b2c3/Deutsch.srt" ).getAbsolutePath();
        final SubTitleInfo missing = new SubTitleInfo();
        missing.aLanguage = "Polski";
        // No such file exists, so this subtitle should be dropped without raising an error, as the
        // assertNull on aError below checks.
        missing.aFilePath = new File( "stubs/catalogue/a1b2c3/Polski.srt" ).getAbsolutePath();
        final BerlinuxPlayer player = prepare( "/ok.m3u8", new SubTitleInfo[] { missing, deutsch } );
        // Seeks to 1000 ms before the player is ready; the text check below expects a cue from
        // Deutsch.srt to be shown from there.
        player.seekTo( 1000 );
        waitFor( () -> aState == 4, 3000 );
        assertEquals( 4000, player.getDuration() );
        // Although the missing subtitle comes first in the array, only "Deutsch" is listed.
        assertArrayEquals( new String[] { "Deutsch" }, player.getTracks( 2 ) );
        waitFor( () -> "Hallo und herzlich willkommen!".equals( aText ), 2000 );
        assertNull( aError );
    }

    @Test
    public void missingOrNonHlsPlaylistReachesOnError() throws Exception {
        prepare( "/missing.m3u8", null );
        waitFor( () -> aError != null, 3000 );
        // The 404 surfaces as an IOException, and the state falls back to 1.
        assertTrue( aError instanceof IOException );
        assertEquals( 1, aState );

        // Cleared so that the next wait does not end at once on the earlier error.
        aError = null;
        prepare( "/plain.m3u8", null );
        waitFor( () -> aError != null, 3000 );
        assertTrue( aError instanceof ParserException );
        assertEquals( 1, aState );
    }

    @Override
    public void onStateChanged( boolean playWhenReady, int playbackState ) {
        aState = playbackState;
    }

    @Override
    public void onError( Exception e ) {
        aError = e;
    }

    @Override
    public void onVideoSizeChanged( int width, int height, float pixelWidthHeightRatio ) {
    }

    @Override
    public void onText( String text ) {
        aText = text;
    }
}
