/*
 * Plays a video stream full screen: callers build the launch intent with createStreamIntent, which
 * carries the stream URL, a DRM flag, subtitles, content id, poster path and movie hash. For a
 * plain stream, onResume builds and prepares the player at once. For a DRM stream, onCreate
 * initializes the wasabi runtime, onStart asks the media handler for a license, and only
 * onGetLicenseSuccess starts a PlaylistProxy and builds the player on the proxied URL. The
 * playback position survives player release and activity recreation because it is written back
 * into the activity's own intent and read again when the next player is built. Player callbacks
 * drive the progress indicator, poster curtain, subtitle text and audio/subtitle track buttons,
 * and the activity also answers the controller view's play, pause and seek calls.
 */
package de.norvovik.application;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.metadata.TxxxMetadata;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.media.PlaylistProxy;

import de.pelnora.player.R;
import de.norvovik.model.MediaHandler;
import de.norvovik.player_impl.BerlinuxPlayer;
import de.norvovik.player_impl.EventLogger;
import de.norvovik.player_impl.ProofitDefaultRendererBuilder;
import de.norvovik.player_impl.ProofitHlsRendererBuilder;
import de.norvovik.player_impl.UnsupportedDrmException;
import de.norvovik.ui.ScaleFitImageView;
import de.norvovik.ui.VideoControllerViewMediaEverywhere;
import de.norvovik.ui.utils.SystemUiHider;
import de.norvovik.utils.Log;
import de.norvovik.utils.SubTitleInfo;

import java.util.Map;

/**
 * Full-screen video player activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 *
 * @see SystemUiHider
 */
public class PlayerActivity extends AbstractActivity implements VideoControllerViewMediaEverywhere.MediaPlayerControl, SurfaceHolder.Callback, BerlinuxPlayer.Listener, BerlinuxPlayer.TextListener, BerlinuxPlayer.Id3MetadataListener, MediaHandler.GetLicenseListener {

    private static final String EXTRA_STREAM_URL = "extra_stream_url";
    private static final String EXTRA_STREAM_IS_ENCRYPTED = "extra_stream_is_encrypted";
    private static final String EXTRA_STREAM_CONTENT_ID = "extra_stream_content_id";
    private static final String EXTRA_STREAM_MOVIE_HASH = "extra_stream_movie_hash";
    private static final String EXTRA_POSTER_PATH = "extra_poster_path";
    private static final String EXTRA_STREAM_SUBTITLES = "extra_stream_subtitles";
    /**
     * Not set by createStreamIntent; releasePlayer and onSaveInstanceState write it into this
     * activity's intent so preparePlayer can resume from it.
     */
    private static final String EXTRA_PLAYER_POSITION = "extra_player_position";

    /**
     * Track popup items use id index + ID_OFFSET, so track 0 gets id 2, and the subtitle "off"
     * entry takes the free id ID_OFFSET - 1 = 1.
     */
    private static final int MENU_GROUP_TRACKS = 1;
    private static final int ID_OFFSET = 2;
    /**
     * The audio button and audio popup need at least this many audio tracks, so a single audio
     * track offers no choice.
     */
    private static final int MIN_AUDIO_TRACKS = 2;
    private static final boolean TOGGLE_ON_CLICK = false;
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_FULLSCREEN | SystemUiHider.FLAG_HIDE_NAVIGATION;
    private static final boolean AUTO_HIDE = true;
    /**
     * Controls hide this long after they appear; onStart uses two thirds of it, 3000 * 2 / 3 =
     * 2000 ms.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Last playback state passed to the controller; -1 matches no player state, so the first
     * onStateChanged call always counts as a change.
     */
    private int aOldPlaybackState = -1;

    /**
     * Empty or null strings and arrays are left out, so a missing extra means "not given", while
     * the DRM flag is always written; setPackage keeps the intent inside this app.
     */
    public static Intent createStreamIntent( Context context, String streamUrl, boolean useDRM, SubTitleInfo[] subTitles, String contentId, String posterPath, String movieHash ) {
        final Intent intent = new Intent( context, PlayerActivity.class );

        intent.setPackage( context.getPackageName() );
        if ( streamUrl != null && ! streamUrl.isEmpty() ) {
            intent.putExtra( EXTRA_STREAM_URL, streamUrl );
        }

        intent.putExtra( EXTRA_STREAM_IS_ENCRYPTED, useDRM );


        if ( subTitles != null && subTitles.length > 0 ) {
            intent.putExtra( EXTRA_STREAM_SUBTITLES, subTitles );
        }

        if ( contentId != null && ! contentId.isEmpty() ) {
            intent.putExtra( EXTRA_STREAM_CONTENT_ID, contentId );
        }

        if ( posterPath != null && ! posterPath.isEmpty() ) {
            intent.putExtra( EXTRA_POSTER_PATH, posterPath );
        }

        if ( movieHash != null && ! movieHash.isEmpty() ) {
            intent.putExtra( EXTRA_STREAM_MOVIE_HASH, movieHash );
        }

        return intent;
    }

    /**
     * The subtitle and audio listeners both open the same track popup, differing only in track
     * type; they are handed to the controller only while that track type is available.
     */
    View.OnClickListener mSubTitleControlsListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            setPopupControlsForTracks( v, BerlinuxPlayer.TYPE_TEXT );
        }
    };

    View.OnClickListener mAudioControlsListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            setPopupControlsForTracks( v, BerlinuxPlayer.TYPE_AUDIO );
        }
    };

    /**
     * For DRM streams, playback waits for STATE_LICENSE_CHECKED, and STATE_ERROR stops further
     * license checks and proxy creation.
     */
    enum RuntimeState {
        STATE_NONE,
        STATE_INITIALIZED,
        STATE_LICENSE_CHECKED,
        STATE_READY,
        STATE_ERROR
    }

    private RuntimeState aState = RuntimeState.STATE_NONE;


    private EventLogger aEventLogger;
    VideoControllerViewMediaEverywhere aVideoController;
    /**
     * Created only for DRM streams after a successful license check, and stopped only in
     * onDestroy, so it outlives player releases in onStop.
     */
    PlaylistProxy aPlayerProxy;
    VideoView aVideoView;
    int aCurrentPlayerPosition;

    private VideoSurfaceView aSurfaceView;
    private View aProgress;
    private ScaleFitImageView aCurtain;
    /**
     * URL actually given to the renderer builder: the proxy URL for DRM streams, otherwise the raw
     * stream URL.
     */
    private String aEncodedUrl;
    private BerlinuxPlayer aPlayer;
    /**
     * True after a new player is built or after onError, telling preparePlayer to call prepare()
     * once before playing.
     */
    private boolean aPlayerNeedsPrepare;

    private TextView mSubTitleSimple;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    private SystemUiHider mSystemUiHider;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Log.d( this, "onCreate(...) bundle: " + ( savedInstanceState != null ? savedInstanceState.toString() : "no bundle found" ) );

        setContentView( R.layout.player );

        final View controlsView = findViewById( R.id.fullscreen_content_controls );
        // The video surface doubles as the tap target for showing the system UI; it is cast to
        // VideoSurfaceView further down.
        final View contentView = findViewById( R.id.videoView );
        final View btnClose = findViewById( R.id.btn_close );


        // Setup UI
        mSystemUiHider = SystemUiHider.getInstance( this, contentView, HIDER_FLAGS );
        // The hider must be set up before its visibility listener matters, because the listener
        // mirrors every show or hide onto the controls and close button.
        mSystemUiHider.setup();
        mSystemUiHider
                .setOnVisibilityChangeListener( new SystemUiHider.OnVisibilityChangeListener() {

                    @Override
                    @TargetApi( Build.VERSION_CODES.HONEYCOMB_MR2 )
                    public void onVisibilityChange( boolean visible ) {
                        controlsView.setVisibility( visible ? View.VISIBLE : View.GONE );

                        btnClose.setVisibility( visible ? View.VISIBLE : View.GONE );

                        if ( visible && AUTO_HIDE ) {
                            // Schedule a hide().
                            delayedHide( AUTO_HIDE_DELAY_MILLIS );
                        }
                    }
                } );

        // Set up the user interaction to manually show or hide the system UI.
        contentView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                if ( TOGGLE_ON_CLICK ) {
                    mSystemUiHider.toggle();
                } else {
                    mSystemUiHider.show();
                }
            }
        } );

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        findViewById( R.id.media_controller ).setOnTouchListener( mDelayHideTouchListener );

        // The layout's videoView must be a VideoSurfaceView or this cast throws; registering the
        // callback lets surfaceCreated and surfaceDestroyed attach and detach the player's
        // surface.
        aSurfaceView = (VideoSurfaceView) contentView;
        aSurfaceView.getHolder().addCallback( this );

        mSubTitleSimple = findViewById( R.id.subtitles_02 );

        // The controller is created here but only bound to its view and to this activity in
        // preparePlayer.
        aVideoController = new VideoControllerViewMediaEverywhere( this );
        aProgress = findViewById( R.id.progressbar );

        aCurtain = findViewById( R.id.curtainView );
        // The poster covers the video area until onVideoSizeChanged reports the first frame size;
        // if the file cannot be decoded, createFromPath gives null and the curtain keeps its
        // layout state.
        if ( aCurtain != null && getIntent().hasExtra( EXTRA_POSTER_PATH ) ) {
            final Drawable image = Drawable.createFromPath( getIntent().getStringExtra( EXTRA_POSTER_PATH ) );
            if ( image != null ) {

                aCurtain.setImageDrawable( image );
                aCurtain.setVisibility( View.VISIBLE);
            }

        }

        // setup needed Drm systems
        boolean isDrmStream = getIntent().getBooleanExtra( EXTRA_STREAM_IS_ENCRYPTED, false );
        if ( isDrmStream ) {
            // initialize wasabi
            try {
                // The runtime keeps its data in the app-private "wasabi" directory, and
                // personalization runs only when not done before; on failure the error state stops
                // onStart from asking for a license.
                com.intertrust.wasabi.Runtime.initialize( getDir( "wasabi", 0 ).getAbsolutePath() );
                if ( ! com.intertrust.wasabi.Runtime.isPersonalized() ) {
                    com.intertrust.wasabi.Runtime.personalize();
                }
            } catch ( ErrorCodeException e ) {
                Log.e( this, "Initialize wasabi runtime failed with: " + e.getMessage() + " Code: " + e.getErrorCode() );
                aState = RuntimeState.STATE_ERROR;
                onFinishActivity( "Error initializing DRM Runtime", true );
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d( this, "onStart()" );
        final boolean isDrmStream = getIntent().getBooleanExtra( EXTRA_STREAM_IS_ENCRYPTED, false );
        if ( isDrmStream && aState != RuntimeState.STATE_ERROR ) {
            // The result comes back through onGetLicenseSuccess or onGetLicenseFailure; playback
            // for DRM streams starts only from the success path.
            Application.getMediaHandler( this ).checkLicense( getIntent().getStringExtra( EXTRA_STREAM_CONTENT_ID ), getIntent().getStringExtra( EXTRA_STREAM_MOVIE_HASH ), this );
        }

        delayedHide( AUTO_HIDE_DELAY_MILLIS * 2 / 3 );
    }


    /**
     * Idempotent: it does nothing once a proxy exists, for plain streams, or after an error; a
     * failed start puts the activity in the error state and finishes it.
     */
    private void createAndStartProxyPlayerIfNeeded() {
        if ( aPlayerProxy == null ) {
            final boolean isDrmStream = getIntent().getBooleanExtra( EXTRA_STREAM_IS_ENCRYPTED, false );
            if ( isDrmStream && aState != RuntimeState.STATE_ERROR ) {
                try {
                    // create player proxy
                    aPlayerProxy = new PlaylistProxy();
                    aPlayerProxy.start();

                } catch ( ErrorCodeException e ) {
                    Log.e( this, "Create player proxy failed with: " + e.getMessage() );
                    aState = RuntimeState.STATE_ERROR;
                    onFinishActivity( "Error createing playerproxy", true );
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d( this, "onResume()" );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // The indicator stays visible until onStateChanged reports STATE_READY.
        showProgress( true );

        prepareOrStartPlayerIfNeeded();
    }

    /**
     * Plain streams always qualify; DRM streams only once the license is checked, so an early
     * onResume does nothing and onGetLicenseSuccess calls this again later.
     */
    private void prepareOrStartPlayerIfNeeded(){
        final boolean isDrmStream = getIntent().getBooleanExtra( EXTRA_STREAM_IS_ENCRYPTED, false );
        if ( ! isDrmStream ||
             ( isDrmStream && aState == RuntimeState.STATE_LICENSE_CHECKED )
           ) {
            // After onPause the player still exists and only needs playWhenReady again; after
            // onStop it was released, so a new one is built.
            if ( aPlayer == null ) {
                preparePlayer();
            } else {
                start();
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        Log.d( this, "onPause()" );
        // Pausing keeps the player and its buffer; only onStop releases it.
        pause();
    }

    @Override
    protected void onStop() {
        Log.d( this, "onStop(...)" );
        // Releasing here saves the current position into the intent before the player goes away.
        releasePlayer();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A second release is harmless because releasePlayer checks for null; the proxy is stopped
        // only after the player no longer uses it.
        releasePlayer();
        if ( aPlayerProxy != null ) {
            try {
                aPlayerProxy.stop();
            } catch ( ErrorCodeException e ) {
                Log.e( this, "Stop player proxy failed with: " + e.getMessage() );
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        Log.d( this, "onSaveInstanceState(...)" );

        // The position goes into the intent rather than outState and comes from the controller,
        // not the player; without a stream URL any stale position is dropped.
        final Intent intent = getIntent();
        if ( intent.hasExtra( EXTRA_STREAM_URL ) ) {
            intent.putExtra( EXTRA_PLAYER_POSITION, getCurrentPlayerPosition() );
        } else {
            intent.removeExtra( EXTRA_PLAYER_POSITION );
        }
    }

    private void delayedHide( int delayMillis ) {
        // Removing the pending runnable first keeps at most one hide queued, so each call restarts
        // the countdown.
        mHideHandler.removeCallbacks( mHideRunnable );
        mHideHandler.postDelayed( mHideRunnable, delayMillis );
    }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch( View view, MotionEvent motionEvent ) {
            if ( AUTO_HIDE ) {
                delayedHide( AUTO_HIDE_DELAY_MILLIS );
            }
            // Returning false lets the touch reach the controls; the listener only pushes back the
            // hide.
            return false;
        }
    };

    /**
     * Created with the activity, so hide runnables run on the thread that built the activity.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };


    @Override
    public void stopDelayedHide() {
        mHideHandler.removeCallbacks( mHideRunnable );
    }

    @Override
    public void pingDelayedHide() {
        delayedHide( AUTO_HIDE_DELAY_MILLIS );
    }

    /**
     * Finishes without a message and without the error flag.
     */
    public void onCloseBtnClicked( View view ) {
        onFinishActivity( null, false );
    }


    /**
     * Returns null when aEncodedUrl is empty; preparePlayer returns before this happens.
     */
    private BerlinuxPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = getUserAgent( this );
        BerlinuxPlayer.RendererBuilder rendererBuilder = null;
        if ( aEncodedUrl != null && ! aEncodedUrl.isEmpty() ) {
            SubTitleInfo[] subTitles = null;
            if ( getIntent().hasExtra( EXTRA_STREAM_SUBTITLES ) ) {
                // The extra comes back as Parcelable[], which cannot be cast to SubTitleInfo[] as
                // a whole, so each element is cast into a new typed array.
                final Parcelable[] parcelables = getIntent().getParcelableArrayExtra( EXTRA_STREAM_SUBTITLES );
                subTitles = SubTitleInfo.CREATOR.newArray( parcelables.length );
                for ( int i = 0; i < parcelables.length; i++ ) {
                    subTitles[ i ] = (SubTitleInfo) parcelables[ i ];
                }
            }

            // First guess from the intent; onStateChanged sets it again from the tracks the player
            // reports once ready.
            setSubTitleControlsAvailable( subTitles != null && subTitles.length > 0 );

            // Encrypted streams get the HLS builder with the proxied URL; plain streams get the
            // default builder with the URL parsed as a Uri.
            if ( getIntent().getBooleanExtra( EXTRA_STREAM_IS_ENCRYPTED, true ) ) {
                rendererBuilder = new ProofitHlsRendererBuilder( userAgent, aEncodedUrl, null, subTitles );
            } else {
                rendererBuilder = new ProofitDefaultRendererBuilder( this, Uri.parse( aEncodedUrl ), subTitles, null );
            }
        }

        return rendererBuilder;
    }

    private void preparePlayer() {
        final String streamUrl = getIntent().getStringExtra( EXTRA_STREAM_URL );
        // Without a stream URL nothing is built and the controller stays unbound.
        if ( streamUrl != null && ! streamUrl.isEmpty() ) {
            if ( aPlayer == null ) {
                if ( aPlayerProxy != null ) {
                    try {
                        // A failed proxy URL leaves aEncodedUrl null, so the method returns with
                        // no player and the next call tries again.
                        aEncodedUrl = aPlayerProxy.makeUrl( streamUrl, PlaylistProxy.MediaSourceType.DASH, new PlaylistProxy.MediaSourceParams() );
                    } catch ( ErrorCodeException e ) {
                        e.printStackTrace();
                        Log.e( this, "cannot init videoView!" );
                        aEncodedUrl = null;
                    }
                } else {
                    aEncodedUrl = streamUrl;
                }

                if ( aEncodedUrl == null || aEncodedUrl.isEmpty() ) {
                    return;
                }

                aPlayer = new BerlinuxPlayer( getRendererBuilder() );
                aPlayer.addListener( this );
                aPlayer.setTextListener( this );
                aPlayer.setMetadataListener( this );
                // The position saved by releasePlayer or onSaveInstanceState is applied before
                // prepare, so playback resumes there; 0 when nothing was saved.
                aCurrentPlayerPosition = getIntent().getIntExtra( EXTRA_PLAYER_POSITION, 0 );
                Log.d( this, "savedPlayerCurrentPosition: " + aCurrentPlayerPosition );
                aPlayer.seekTo( aCurrentPlayerPosition );
                aPlayerNeedsPrepare = true;

                // Each player gets its own logging session, ended in releasePlayer.
                aEventLogger = new EventLogger();
                aEventLogger.startSession();
                aPlayer.addListener( aEventLogger );
                aPlayer.setInfoListener( aEventLogger );
                aPlayer.setInternalErrorListener( aEventLogger );
            }

            if ( aPlayerNeedsPrepare ) {
                aPlayer.prepare();
                aPlayerNeedsPrepare = false;
            }

            // Set on every call, since surfaceCreated only attaches a surface to a player that
            // already exists.
            aPlayer.setSurface( aSurfaceView.getHolder().getSurface() );
            aPlayer.setPlayWhenReady( true );

            // set current player for video controller
            aVideoController.setMediaPlayer( this );
            aVideoController.setControllerView( findViewById( R.id.media_controller ) );

        }
    }

    private synchronized void releasePlayer() {
        if ( aPlayer != null ) {
            // The long position is cast to int milliseconds and stored in the intent so the next
            // preparePlayer resumes from it.
            aCurrentPlayerPosition = (int) aPlayer.getCurrentPosition();
            getIntent().putExtra( EXTRA_PLAYER_POSITION, aCurrentPlayerPosition );
            aPlayer.release();
            aPlayer = null;
        }

        if ( aEventLogger != null ) {
            aEventLogger.endSession();
            aEventLogger = null;
        }
    }


    // Player.Listener implementation
    @Override
    public void onStateChanged( boolean playWhenReady, int playbackState ) {
        // Buffering, idle and preparing show the indicator, READY hides it, and ENDED leaves it as
        // it was.
        if ( playbackState == ExoPlayer.STATE_READY || playbackState == ExoPlayer.STATE_ENDED ) {
            if ( playbackState == ExoPlayer.STATE_READY ) {
                showProgress( false );
            }
        } else {
            showProgress( true );
        }

        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch ( playbackState ) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                break;
            default:
                text += "unknown";
                break;
        }

        Log.d( this, "PlayerState: " + text );

        // The controller is told only on real state changes, not on repeated calls with the same
        // state.
        if ( aOldPlaybackState != playbackState ) {
            aOldPlaybackState = playbackState;
            aVideoController.toggleProgress( playbackState == ExoPlayer.STATE_READY );
        }

        // Track lists are known once ready: audio needs at least two tracks, and subtitles need
        // any non-null track list, even an empty one.
        if ( playbackState == ExoPlayer.STATE_READY ) {
            setAudioControlsAvailable( haveTracksAtLeast( BerlinuxPlayer.TYPE_AUDIO, MIN_AUDIO_TRACKS ) );
            setSubTitleControlsAvailable( haveTrack( BerlinuxPlayer.TYPE_TEXT ) );
        }
    }

    @Override
    public void onError( Exception e ) {
        if ( e instanceof UnsupportedDrmException ) {
            // Special case DRM failures.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            // Maps the DRM reason to a message: no DRM at all, unsupported scheme, or anything
            // else as unknown.
            int stringId = unsupportedDrmException.reason == UnsupportedDrmException.REASON_NO_DRM
                    ? R.string.drm_error_not_supported
                    : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                            ? R.string.drm_error_unsupported_scheme
                            : R.string.drm_error_unknown;

            Toast.makeText( getApplicationContext(), stringId, Toast.LENGTH_LONG ).show();

        }

        // Set for every error, DRM or not, so the next preparePlayer pass on this player calls
        // prepare() again.
        aPlayerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged( int width, int height, float pixelWidthAspectRatio ) {
        // Display ratio is width times pixel aspect over height, e.g. 1920 * 1.0 / 1080 ≈ 1.78; a
        // height of 0 falls back to 1 to avoid dividing by zero.
        aSurfaceView.setVideoWidthHeightRatio( height == 0 ? 1 : ( width * pixelWidthAspectRatio ) / height );
        // The first size report means video is about to show, so the poster curtain is removed.
        if ( aCurtain != null && aCurtain.getVisibility() != View.GONE ) {
            aCurtain.setVisibility( View.GONE );
        }
    }

    @Override
    public void onText( String text ) {//TODO: replace with VideoSubtitleView
        // Null or empty cue text hides the view with INVISIBLE, which keeps its layout space;
        // other text is rendered as HTML.
        if ( TextUtils.isEmpty( text ) ) {
            if ( mSubTitleSimple != null ) {
                mSubTitleSimple.setVisibility( View.INVISIBLE );
            }
        } else {
            if ( mSubTitleSimple != null ) {
                mSubTitleSimple.setVisibility( View.VISIBLE );
                mSubTitleSimple.setText( Html.fromHtml( text ) );
            }
        }
    }

    @Override
    public void onId3Metadata( Map<String, Object> metadata ) {
        for ( int i = 0; i < metadata.size(); i++ ) {
            // Only the TXXX entry is read and its description and value are logged.
            if ( metadata.containsKey( TxxxMetadata.TYPE ) ) {
                TxxxMetadata txxxMetadata = (TxxxMetadata) metadata.get( TxxxMetadata.TYPE );
                Log.i( this, String.format( "ID3 TimedMetadata: description=%s, value=%s", txxxMetadata.description, txxxMetadata.value ) );
            }
        }
    }
    // End player listeners


    // MediaController implementation
    @Override
    public void start() {
        if ( aPlayer != null ) {
            // start and pause only flip playWhenReady, so a paused player keeps its position and
            // buffer.
            aPlayer.setPlayWhenReady( true );
        }

    }

    @Override
    public void pause() {
        if ( aPlayer != null ) {
            aPlayer.setPlayWhenReady( false );
        }
    }

    @Override
    public int getDuration() {
        // Unknown times are reported as 0, and known ones are cast from long milliseconds to int.
        return aPlayer != null && aPlayer.getDuration() != ExoPlayer.UNKNOWN_TIME ? (int) aPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return ( aPlayer != null && aPlayer.getCurrentPosition() != ExoPlayer.UNKNOWN_TIME ) ? (int) aPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo( int timeMillis ) {
        if ( aPlayer != null ) {
            // Targets are clamped to [0, duration]: with a 60000 ms duration, 90000 becomes 60000
            // and -5 becomes 0; with unknown duration every seek goes to 0.
            aPlayer.seekTo( aPlayer.getDuration() != ExoPlayer.UNKNOWN_TIME
                    ? Math.min( Math.max( 0, timeMillis ), getDuration() )
                    : 0 );

            // Shown until onStateChanged reports READY after the seek.
            showProgress( true );
        }

    }

    @Override
    public boolean isPlaying() {
        // Reports the intent to play, so it is true while buffering too.
        return aPlayer != null ? aPlayer.getPlayWhenReady() : false;
    }

    @Override
    public int getBufferPercentage() {
        return aPlayer != null ? aPlayer.getBufferedPercentage() : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void toggleFullScreen() {
    }

    private int getCurrentPlayerPosition() {
        // Read from the controller, not the player; 0 when there is no controller.
        return aVideoController != null ? aVideoController.getCurrentPlayerPosition() : 0;

    }

    private void setAudioControlsAvailable( boolean available ) {
        if ( aVideoController != null ) {
            // The click listener is attached only when the button is usable and cleared otherwise.
            aVideoController.setAudioControlsAvailable( available, available ? mAudioControlsListener : null );
        }
    }

    private void setSubTitleControlsAvailable( boolean available ) {
        if ( aVideoController != null ) {
            aVideoController.setSubTitleControlsAvailable( available, available ? mSubTitleControlsListener : null );
        }
    }

    // track type 1 = audio, 2 = subtitles
    private void setPopupControlsForTracks( View btn, final int trackType ) {
        if ( aPlayer != null ) {
            final String[] tracks = aPlayer.getTracks( trackType );
            // Audio lists with fewer than MIN_AUDIO_TRACKS entries open no popup, matching the
            // rule for showing the audio button.
            if ( tracks != null && ( trackType != BerlinuxPlayer.TYPE_AUDIO || tracks.length >= MIN_AUDIO_TRACKS ) ) {
                PopupMenu popup = new PopupMenu( this, btn );
                popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick( MenuItem menuItem ) {
                        return onPopupItemClicked( menuItem, trackType );
                    }
                } );

                final Menu menu = popup.getMenu();
                for ( int i = 0; i < tracks.length; i++ ) {
                    menu.add( MENU_GROUP_TRACKS, i + ID_OFFSET, 0, tracks[ i ] );
                }

                // the "off" entry sits right below the track ids
                if ( trackType != BerlinuxPlayer.TYPE_AUDIO ) {
                    menu.add( MENU_GROUP_TRACKS, ID_OFFSET - 1, 0, getString( R.string.postfix_off ) );
                }

                menu.setGroupCheckable( MENU_GROUP_TRACKS, true, true );

                // A disabled renderer checks the "off" item with id 1; otherwise the selected
                // index plus ID_OFFSET, e.g. index 1 checks id 3.
                if ( ! aPlayer.isRendererEnabled( trackType ) ) {
                    menu.findItem( ID_OFFSET - 1 ).setChecked( true );
                } else {
                    menu.findItem( aPlayer.getSelectedTrackIndex( trackType ) + ID_OFFSET ).setChecked( true );
                }

                popup.show();
            }
        }
    }


    private boolean onPopupItemClicked( MenuItem item, int trackType ) {
        boolean result = true;
        if ( aPlayer != null && item.getGroupId() == MENU_GROUP_TRACKS ) {
            final int id = item.getItemId();
            // Turns the item id back into a track index: id 3 selects track 1, and the "off" item
            // with id 1 passes -1.
            aPlayer.selectTrack( trackType,  id - ID_OFFSET );
        } else {
            result = false;
        }
        return result;
    }
    // End MediaController implementation


    // SurfaceHolder.Callback implementation
    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        // Attaching on create and detaching on destroy keeps the player from drawing to a surface
        // that no longer exists.
        if ( aPlayer != null ) {
            aPlayer.setSurface( holder.getSurface() );
        }
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        if ( aPlayer != null ) {
            aPlayer.setSurface( null );
        }
    }


    // Content
    public static String getUserAgent( Context context ) {
        // The app's versionName goes into the user agent, with "?" when the package cannot be
        // found.
        String applicationName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo( packageName, 0 );
            applicationName = info.versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            applicationName = "?";
        }
        return "BerlinuxPlayer/" + applicationName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/1.2.4";
    }


    private boolean haveTrack( int trackType ) {
        // A non-null track list counts as present even if it is empty.
        return aPlayer != null && aPlayer.getTracks( trackType ) != null;
    }

    private boolean haveTracksAtLeast( int trackType, int minimum ) {
        boolean result = false;
        if ( aPlayer != null ) {
            final String[] tracks = aPlayer.getTracks( trackType );
            // A null list counts as zero tracks.
            result = tracks != null && tracks.length >= minimum;
        }

        return result;
    }

    private void showProgress( boolean show ) {
        if ( aProgress != null ) {
            aProgress.setVisibility( show ? View.VISIBLE : View.GONE );
        }
    }


    ////////////////////
    // GetLicenseListener
    @Override
    public void onGetLicenseSuccess( final String message ) {
        Log.d( this, ".onGetLicenseSuccess(...)" );
        // The proxy must exist before the player is prepared, so that preparePlayer builds its URL
        // through the proxy instead of using the raw stream URL.
        aState = RuntimeState.STATE_LICENSE_CHECKED;
        createAndStartProxyPlayerIfNeeded();
        prepareOrStartPlayerIfNeeded();
    }

    @Override
    public void onGetLicenseFailure( final String message ) {
        Log.d( this, ".onGetLicenseFailure(...)" );
        // Error state first, so later lifecycle calls skip license and proxy work; the activity
        // then finishes and shows the handler's message.
        aState = RuntimeState.STATE_ERROR;
        onFinishActivity( message, true );
    }
}
