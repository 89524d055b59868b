// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): renders one track, driven by the player's thread.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

  public static final long UNKNOWN_TIME_US = -1;

  /** Results of doPrepare: no track to render, not ready yet (asked again), prepared. */
  protected static final int STATE_IGNORE = -1;
  protected static final int STATE_UNPREPARED = 0;
  protected static final int STATE_PREPARED = 1;
  static final int STATE_ENABLED = 2;

  int mState;

  final int prepare() throws ExoPlaybackException, IOException {
    if (mState == STATE_UNPREPARED) {
      mState = doPrepare();
    }
    return mState;
  }

  final void enable(long positionUs) {
    mState = STATE_ENABLED;
    onEnabled(positionUs);
  }

  final void disable() {
    mState = STATE_PREPARED;
    onDisabled();
  }

  protected abstract int doPrepare() throws ExoPlaybackException, IOException;

  protected void onEnabled(long positionUs) {
  }

  protected void onDisabled() {
  }

  /** Called when the player's clock starts. */
  protected void onStarted() {
  }

  protected abstract void doSomeWork(long positionUs) throws ExoPlaybackException, IOException;

  protected boolean isReady() {
    return true;
  }

  protected boolean isEnded() {
    return true;
  }

  protected long getDurationUs() {
    return UNKNOWN_TIME_US;
  }

  protected long getBufferedPositionUs() {
    return UNKNOWN_TIME_US;
  }

  protected void seekTo(long positionUs) {
  }

  protected void onReleased() {
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
  }
}
