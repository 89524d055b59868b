/*
 * Plays sample media from the local catalogue in PlayerActivity and checks playback, seeking,
 * subtitles, the controls hiding on their own, resuming after stop, and the refusal of a DRM
 * stream. start() builds the intent with PlayerActivity.createStreamIntent and takes the activity
 * up, and tearDown() takes it down after each test. waitFor and pass move real time and the looper
 * clock together, because the player runs on real threads. idle() moves only the looper clock, for
 * the timers that hide the controls.
 */
package de.norvovik.application;

import static de.norvovik.TestSupport.pass;
import static de.norvovik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.norvovik.TestSupport;
import de.norvovik.utils.SubTitleInfo;
import de.pelnora.player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith( RobolectricTestRunner.class )
public class PlayerActivityTest {

    /**
     * A path relative to the working directory of the test run.
     */
    private static final String CATALOGUE = "stubs/catalogue/";
    /**
     * Set by start(). tearDown() uses it, so every test must call start() first.
     */
    private ActivityController<PlayerActivity> aController;
    private PlayerActivity aActivity;

    @After
    public void tearDown() {
        aController.pause().stop().destroy();
    }

    /**
     * Sets only the language and an absolute path to <language>.srt in the sample folder. aUrl
     * stays null.
     */
    private static SubTitleInfo subtitle( String language ) {
        final SubTitleInfo info = new SubTitleInfo();
        info.aLanguage = language;
        info.aFilePath = new File( CATALOGUE + "a1b2c3/" + language + ".srt" ).getAbsolutePath();
        return info;
    }

    private void start( boolean drm ) throws Exception {
        final String host = "localhost:" + TestSupport.backendPort();
        // The DRM stream has no subtitles and no poster. The plain stream gets three subtitles and
        // the poster file.
        final Intent intent = drm
                ? PlayerActivity.createStreamIntent( RuntimeEnvironment.getApplication(), "http://" + host + "/media/d4e5f6/manifest.mpd",
                        true, null, "urn:marlin:sample:d4e5f6", null, "d4e5f6" )
                : PlayerActivity.createStreamIntent( RuntimeEnvironment.getApplication(), "http://" + host + "/media/a1b2c3/video.mp4",
                        // Polski has no file, so neither menu nor tracks list it
                        false, new SubTitleInfo[] { subtitle( "Polski" ), subtitle( "Deutsch" ), subtitle( "English" ) }, null,
                        new File( CATALOGUE + "a1b2c3/poster.png" ).getAbsolutePath(), "a1b2c3" );
        aController = Robolectric.buildActivity( PlayerActivity.class, intent ).create();
        aActivity = aController.get();
        if ( drm ) {
            // Sets the media handler's base URL to the local backend between create() and start().
            Application.getMediaHandler( aActivity ).buildBaseUrl( aActivity, host );
        }
        aController.start().postCreate( null ).resume().visible();
    }

    private View view( int id ) {
        return aActivity.findViewById( id );
    }

    private void waitReady() throws InterruptedException {
        // The progress bar goes GONE once the player is ready. The 5 s limit covers the first
        // load.
        waitFor( () -> view( R.id.progressbar ).getVisibility() == View.GONE, 5000 );
    }

    /** Only the main looper's clock; the controls' timers don't need the player. */
    private static void idle( long millis ) {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
    }

    @Test
    public void playsPausesAndClampsSeeks() throws Exception {
        start( false );
        waitReady();
        // The sample clip lasts 8 s.
        assertEquals( "0:08", ( (TextView) view( R.id.time_total ) ).getText().toString() );
        // one audio track at most: no audio menu (MIN_AUDIO_TRACKS = 2), but the subtitle one
        assertEquals( View.GONE, view( R.id.btn_audio ).getVisibility() );
        assertEquals( View.VISIBLE, view( R.id.btn_subtitles ).getVisibility() );

        assertTrue( aActivity.isPlaying() );
        final int before = aActivity.getCurrentPosition();
        // The position must advance by at least 400 ms within 2 s of real time.
        waitFor( () -> aActivity.getCurrentPosition() >= before + 400, 2000 );
        aActivity.pause();
        assertFalse( aActivity.isPlaying() );
        pass( 100 );
        final int paused = aActivity.getCurrentPosition();
        // After 100 ms to settle, 400 ms more must leave the position unchanged while paused.
        pass( 400 );
        assertEquals( paused, aActivity.getCurrentPosition() );

        aActivity.seekTo( -500 );
        // A negative seek clamps to 0.
        assertEquals( 0, aActivity.getCurrentPosition() );
        // the progress shows again until the player is ready at the new position
        assertEquals( View.VISIBLE, view( R.id.progressbar ).getVisibility() );
        waitReady();
        aActivity.seekTo( 60000 );
        // A seek past the end clamps to the 8000 ms duration.
        assertEquals( 8000, aActivity.getCurrentPosition() );
    }

    @Test
    public void subtitlesFollowTheCuesAndTheTrackMenu() throws Exception {
        start( false );
        final TextView text = (TextView) view( R.id.subtitles_02 );
        // The first cue of the starting track must appear between 0.4 s and 2.5 s into playback,
        // then hide again when the cue ends.
        waitFor( () -> text.getVisibility() == View.VISIBLE, 4000 );
        assertEquals( "Hallo und herzlich willkommen!", text.getText().toString() );
        final int shownAt = aActivity.getCurrentPosition();
        assertTrue( "shown at " + shownAt, shownAt >= 400 && shownAt < 2500 );
        waitFor( () -> text.getVisibility() == View.INVISIBLE, 3000 );

        view( R.id.btn_subtitles ).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Three entries: the two languages that have a file, then Aus for off.
        assertEquals( 3, menu.size() );
        assertEquals( "Deutsch", menu.getItem( 0 ).getTitle().toString() );
        assertEquals( "English", menu.getItem( 1 ).getTitle().toString() );
        assertEquals( "Aus", menu.getItem( 2 ).getTitle().toString() );
        // findItem takes item ids, not positions. The checks below show id 1 is Aus, 2 Deutsch and
        // 3 English, so Deutsch starts selected.
        assertTrue( menu.findItem( 2 ).isChecked() );
        shadowOf( popup ).getOnMenuItemClickListener().onMenuItemClick( menu.findItem( 3 ) );
        waitFor( () -> text.getVisibility() == View.VISIBLE, 3000 );
        // Choosing English must show its current cue within 3 s.
        assertEquals( "This is a short test video.", text.getText().toString() );

        view( R.id.btn_subtitles ).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        menu = popup.getMenu();
        assertTrue( menu.findItem( 3 ).isChecked() );
        shadowOf( popup ).getOnMenuItemClickListener().onMenuItemClick( menu.findItem( 1 ) );
        // Choosing off hides the text even in the middle of a cue.
        waitFor( () -> text.getVisibility() == View.INVISIBLE, 1000 );
        pass( 300 ); // still inside the cue that ends at 5 s
        assertEquals( View.INVISIBLE, text.getVisibility() );
    }

    @Test
    public void controlsHideAfterStartShowOnTapAndCloseFinishes() throws Exception {
        start( false );
        final View controls = view( R.id.fullscreen_content_controls );
        final View close = view( R.id.btn_close );
        // The controls hide between 1.8 s and 2.1 s after start, on the looper clock alone.
        idle( 1800 );
        assertEquals( View.VISIBLE, controls.getVisibility() );
        idle( 300 );
        assertEquals( View.GONE, controls.getVisibility() );
        assertEquals( View.GONE, close.getVisibility() );

        // A tap on the video brings back both the controls and the close button. This time they
        // stay for between 2.9 s and 3.1 s.
        view( R.id.videoView ).performClick();
        assertEquals( View.VISIBLE, controls.getVisibility() );
        assertEquals( View.VISIBLE, close.getVisibility() );
        idle( 2900 );
        assertEquals( View.VISIBLE, controls.getVisibility() );
        idle( 200 );
        assertEquals( View.GONE, controls.getVisibility() );

        // The tap brings back the hidden close button before it is clicked.
        view( R.id.videoView ).performClick();
        close.performClick();
        assertTrue( aActivity.isFinishing() );
    }

    @Test
    public void resumesNearTheSavedPositionAfterStop() throws Exception {
        start( false );
        waitReady();
        waitFor( () -> aActivity.getCurrentPosition() >= 1200, 3000 );
        aController.pause().stop();
        // Stopping stores the position as an int extra on the activity's own intent. The default
        // of -1 would mean nothing was saved.
        final int saved = aActivity.getIntent().getIntExtra( "extra_player_position", -1 );
        assertTrue( "saved " + saved, saved >= 1200 && saved < 1800 );

        // The same instance comes back up and seeks to the saved extra.
        aController.restart().start().resume();
        waitReady();
        final int resumed = aActivity.getCurrentPosition();
        // Playback must continue at or after the saved point, and less than one second past it.
        assertTrue( "resumed at " + resumed + ", saved " + saved, resumed >= saved && resumed < saved + 1000 );
        assertEquals( "0:01", ( (TextView) view( R.id.time_current ) ).getText().toString() );
    }

    @Test
    public void drmStreamIsRefusedAtTheLicence() throws Exception {
        start( true );
        // The licence request fails, so the activity shows a toast and finishes within 4 s, with
        // nothing played and a duration of 0.
        waitFor( aActivity::isFinishing, 4000 );
        assertEquals( "Request license failed", ShadowToast.getTextOfLatestToast() );
        assertFalse( aActivity.isPlaying() );
        assertEquals( 0, aActivity.getDuration() );
    }
}
