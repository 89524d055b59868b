/*
 * Implements the player's listener interfaces and writes each callback to the debug or error log.
 * Each line is stamped with the seconds elapsed since startSession, so that call sets the zero
 * point for the whole session.
 */
package de.norvovik.player_impl;

import android.os.SystemClock;

import de.norvovik.utils.Log;

import java.util.Locale;

/**
 * Logs the player's events with the time since {@link #startSession()}.
 */
public class EventLogger implements BerlinuxPlayer.Listener, BerlinuxPlayer.InfoListener,
    BerlinuxPlayer.InternalErrorListener {

  /**
   * Indexed by playback states 1 to 5; index 0 is the fallback for any value outside that range.
   */
  private static final String[] STATE_NAMES = {"?", "idle", "preparing", "buffering", "ready", "ended"};

  private long mSessionStartTimeMs;

  public void startSession() {
    mSessionStartTimeMs = SystemClock.elapsedRealtime();
    Log.d(this, "start [0]");
  }

  public void endSession() {
    Log.d(this, "end [" + getSessionTimeString() + "]");
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int state) {
    // For example, state 4 logs as ready, while 0 or 6 fall back to "?".
    Log.d(this, "state [" + getSessionTimeString() + ", " + playWhenReady + ", "
        + (state > 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : STATE_NAMES[0]) + "]");
  }

  @Override
  public void onError(Exception e) {
    Log.e(this, "playerFailed [" + getSessionTimeString() + "]", e);
  }

  @Override
  public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    Log.d(this, "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio + "]");
  }

  @Override
  public void onRendererInitializationError(Exception e) {
    Log.e(this, "rendererInitError [" + getSessionTimeString() + "]", e);
  }

  private String getSessionTimeString() {
    // Elapsed milliseconds divided by 1000 with two decimals; for example, 1234 ms gives 1.23.
    return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - mSessionStartTimeMs) / 1000f);
  }
}
