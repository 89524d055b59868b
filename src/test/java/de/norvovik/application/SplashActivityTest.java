package de.norvovik.application;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import de.norvovik.TestSupport;
import de.norvovik.model.HdmiListener;
import de.norvovik.ui.ColorHolder;
import de.norvovik.utils.FileManager;
import de.norvovik.utils.SubTitleInfo;
import de.pelnora.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith( RobolectricTestRunner.class )
public class SplashActivityTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private SplashActivity open( String hash ) throws Exception {
        final Uri link = Uri.parse( "pelnora://localhost:" + TestSupport.backendPort() + "/" + hash );
        return Robolectric.buildActivity( SplashActivity.class, new Intent( Intent.ACTION_VIEW, link ) ).setup().get();
    }

    private static byte[] bytes( String path ) throws Exception {
        return Files.readAllBytes( new File( path ).toPath() );
    }

    @Test
    public void videoLinkStartsPlayerWithDownloadedFiles() throws Exception {
        final SplashActivity splash = open( "a1b2c3" );
        // The token request and the downloads run on real threads, so up to 8 s of real and looper
        // time may pass.
        TestSupport.waitFor( splash::isFinishing, 8000 );

        final Intent player = shadowOf( splash ).getNextStartedActivity();
        assertEquals( PlayerActivity.class.getName(), player.getComponent().getClassName() );
        assertEquals( "http://localhost:" + TestSupport.backendPort() + "/media/a1b2c3/video.mp4",
                player.getStringExtra( "extra_stream_url" ) );
        final Parcelable[] subtitles = player.getParcelableArrayExtra( "extra_stream_subtitles" );
        // Polski has no file in the catalogue, so only two subtitles arrive.
        assertEquals( 2, subtitles.length );
        final String root = FileManager.getInstance().getRoot().getCanonicalPath() + File.separator;
        for ( Parcelable p : subtitles ) {
            final SubTitleInfo subtitle = (SubTitleInfo) p;
            // Each download must lie under FileManager's root and match its catalogue file byte
            // for byte. The language names the source file.
            assertTrue( subtitle.aFilePath, subtitle.aFilePath.startsWith( root ) );
            assertArrayEquals( bytes( "stubs/catalogue/a1b2c3/" + subtitle.aLanguage + ".srt" ), bytes( subtitle.aFilePath ) );
        }
        assertArrayEquals( bytes( "stubs/catalogue/a1b2c3/poster.png" ), bytes( player.getStringExtra( "extra_poster_path" ) ) );
        // After the link is handled, ColorHolder holds these colours for the app.
        assertEquals( 0xFF202020, ColorHolder.getBackground( app ) );
        assertEquals( 0xFFFFC107, ColorHolder.getIconTint( app ) );
    }

    @Test
    public void linkWithoutHashShowsInfoWhoseButtonOpensImpressum() throws Exception {
        // an earlier link with a hash in the same process is forgotten
        Robolectric.buildActivity( SplashActivity.class,
                new Intent( Intent.ACTION_VIEW, Uri.parse( "pelnora://localhost:" + TestSupport.backendPort() + "/a1b2c3" ) ) ).create();
        // The empty hash leaves the splash without a movie to load.
        final SplashActivity splash = open( "" );
        final View info = splash.findViewById( R.id.info );
        shadowOf( Looper.getMainLooper() ).idleFor( 1400, TimeUnit.MILLISECONDS );
        // The info panel appears between 1.4 s and 1.6 s on the looper clock.
        assertEquals( View.INVISIBLE, info.getVisibility() );
        shadowOf( Looper.getMainLooper() ).idleFor( 200, TimeUnit.MILLISECONDS );
        assertEquals( View.VISIBLE, info.getVisibility() );

        // The button is the panel's second child.
        final View button = ( (ViewGroup) info ).getChildAt( 1 );
        button.performClick();
        final Intent browser = shadowOf( splash ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, browser.getAction() );
        assertEquals( splash.getString( R.string.linkImpressum ), browser.getDataString() );

        // With activity checking on, starting a browser that nothing resolves throws. The splash
        // answers with a toast instead.
        shadowOf( app ).checkActivities( true );
        button.performClick();
        assertEquals( splash.getString( R.string.textNoActivityFound ), ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void unknownHashOrEmptyVideoUrlCloseWithMessage() throws Exception {
        final SplashActivity unknown = open( "zz9999" );
        TestSupport.waitFor( unknown::isFinishing, 5000 );
        // The backend rejects the unknown hash. The splash shows a toast, finishes and starts
        // nothing.
        assertEquals( "Error while getting movie token!", ShadowToast.getTextOfLatestToast() );
        assertNull( shadowOf( unknown ).getNextStartedActivity() );

        final SplashActivity empty = open( "" );
        // Calls the success callback directly with an empty video URL, which must be rejected at
        // once.
        empty.onRequestMovieTokenSuccess( "", false, null, null, null, "zz9999" );
        assertTrue( empty.isFinishing() );
        assertEquals( empty.getString( R.string.textErrorInvalideVideoUrl ), ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void hdmiPlugInClosesResumedActivity() throws Exception {
        final SplashActivity splash = open( "" );
        app.sendBroadcast( new Intent( HdmiListener.HDMI_INTENT ) );
        app.sendBroadcast( new Intent( HdmiListener.HDMI_INTENT ).putExtra( "state", false ) );
        // A broadcast without the state extra, or with state false, must leave the activity open.
        shadowOf( Looper.getMainLooper() ).idle();
        assertFalse( splash.isFinishing() );

        app.sendBroadcast( new Intent( HdmiListener.HDMI_INTENT ).putExtra( "state", true ) );
        shadowOf( Looper.getMainLooper() ).idle();
        // State true closes it with the HDMI message.
        assertTrue( splash.isFinishing() );
        assertEquals( splash.getString( R.string.textErrorHdmiDetected ), ShadowToast.getTextOfLatestToast() );
    }
}
