package de.norvovik.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.pelnora.player.R;

import java.util.Locale;

/**
 * Drives the media controller views of the player layout (@id/media_controller): play/pause,
 * seek bar, current and total time, audio and subtitle buttons. It is not a view itself.
 */
public class VideoControllerViewMediaEverywhere {

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo( int timeMillis );

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();

        void stopDelayedHide();

        void pingDelayedHide();
    }

    private static final int UPDATE_INTERVAL_MILLIS = 500;

    private final Context aContext;
    private final Handler aHandler = new Handler( Looper.getMainLooper() );
    private MediaPlayerControl aPlayer;

    private ImageButton aPlayPauseButton;
    private SeekBar aSeekBar;
    private TextView aTimeCurrent;
    private TextView aTimeTotal;
    private Button aAudioButton;
    private Button aSubTitleButton;

    // remembered, because they may be set before the views are bound
    private boolean aAudioAvailable;
    private View.OnClickListener aAudioListener;
    private boolean aSubTitleAvailable;
    private View.OnClickListener aSubTitleListener;

    private int aCurrentPlayerPosition;

    private final Runnable aProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            aHandler.postDelayed( this, UPDATE_INTERVAL_MILLIS );
        }
    };

    private final View.OnClickListener aPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( aPlayer.isPlaying() ) {
                aPlayer.pause();
            } else {
                aPlayer.start();
            }
            updatePlayPause();
        }
    };

    private final SeekBar.OnSeekBarChangeListener aSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch( SeekBar seekBar ) {
            aPlayer.stopDelayedHide();
        }

        @Override
        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
            if ( fromUser ) {
                // the bar's max is the duration, so progress is a time in ms
                aPlayer.seekTo( progress );
                aTimeCurrent.setText( formatTime( progress ) );
            }
        }

        @Override
        public void onStopTrackingTouch( SeekBar seekBar ) {
            aPlayer.pingDelayedHide();
        }
    };

    public VideoControllerViewMediaEverywhere( Context context ) {
        aContext = context;
    }

    public void setMediaPlayer( MediaPlayerControl player ) {
        aPlayer = player;
    }

    /**
     * Binds the views inside the given controller view and applies the colours of ColorHolder.
     * Binding the same view again only binds it anew.
     */
    public void setControllerView( View view ) {
        aPlayPauseButton = view.findViewById( R.id.btn_play_pause );
        aSeekBar = view.findViewById( R.id.seekbar );
        aTimeCurrent = view.findViewById( R.id.time_current );
        aTimeTotal = view.findViewById( R.id.time_total );
        aAudioButton = view.findViewById( R.id.btn_audio );
        aSubTitleButton = view.findViewById( R.id.btn_subtitles );

        final int tint = ColorHolder.getIconTint( aContext );
        view.setBackgroundColor( ColorHolder.getBackground( aContext ) );
        aPlayPauseButton.setColorFilter( tint );
        aAudioButton.setTextColor( tint );
        aSubTitleButton.setTextColor( tint );

        aPlayPauseButton.setOnClickListener( aPlayPauseListener );
        aSeekBar.setOnSeekBarChangeListener( aSeekListener );
        setAudioControlsAvailable( aAudioAvailable, aAudioListener );
        setSubTitleControlsAvailable( aSubTitleAvailable, aSubTitleListener );
        updateProgress();
    }

    /**
     * While ready, the seek bar, the times and the play/pause icon follow the player every
     * UPDATE_INTERVAL_MILLIS; otherwise the updates stop.
     */
    public void toggleProgress( boolean ready ) {
        aHandler.removeCallbacks( aProgressUpdater );
        if ( ready ) {
            aProgressUpdater.run();
        }
    }

    public void setAudioControlsAvailable( boolean available, View.OnClickListener listener ) {
        aAudioAvailable = available;
        aAudioListener = listener;
        applyAvailability( aAudioButton, available, listener );
    }

    public void setSubTitleControlsAvailable( boolean available, View.OnClickListener listener ) {
        aSubTitleAvailable = available;
        aSubTitleListener = listener;
        applyAvailability( aSubTitleButton, available, listener );
    }

    /**
     * The last position read from the player; it stays after the player was released.
     */
    public int getCurrentPlayerPosition() {
        return aCurrentPlayerPosition;
    }

    private void applyAvailability( Button button, boolean available, View.OnClickListener listener ) {
        if ( button != null ) {
            button.setVisibility( available ? View.VISIBLE : View.GONE );
            button.setOnClickListener( listener );
        }
    }

    private void updateProgress() {
        // toggleProgress can come before the player and the views are set
        if ( aPlayer == null || aSeekBar == null ) {
            return;
        }

        final int duration = aPlayer.getDuration();
        // a released player answers 0, so the last position read is kept then
        if ( duration > 0 ) {
            aCurrentPlayerPosition = aPlayer.getCurrentPosition();
            aSeekBar.setMax( duration );
            aSeekBar.setProgress( aCurrentPlayerPosition );
            aTimeCurrent.setText( formatTime( aCurrentPlayerPosition ) );
            aTimeTotal.setText( formatTime( duration ) );
        }
        updatePlayPause();
    }

    private void updatePlayPause() {
        aPlayPauseButton.setImageResource( aPlayer.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play );
    }

    /**
     * m:ss, or h:mm:ss from one hour on; e.g. 65000 gives 1:05 and 3723000 gives 1:02:03.
     */
    private static String formatTime( int timeMillis ) {
        final int totalSeconds = timeMillis / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = totalSeconds / 60 % 60;
        final int seconds = totalSeconds % 60;
        return hours > 0
                ? String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds )
                : String.format( Locale.US, "%d:%02d", minutes, seconds );
    }
}
