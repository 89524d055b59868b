// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): the player interface and its factory.
package com.google.android.exoplayer;

/** Plays prepared renderers on its own thread; listeners are called on the main thread. */
public interface ExoPlayer {

  final class Factory {
    private Factory() {
    }

    public static ExoPlayer newInstance(int rendererCount) {
      return new ExoPlayerImpl(rendererCount);
    }
  }

  interface Listener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayerError(ExoPlaybackException error);
  }

  /** Receives messages from {@link #sendMessage} on the player's thread. */
  interface ExoPlayerComponent {
    void handleMessage(int messageType, Object message) throws ExoPlaybackException;
  }

  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;
  long UNKNOWN_TIME = -1;

  void addListener(Listener listener);

  /** Null renderers are skipped; the index of each is its renderer index. */
  void prepare(TrackRenderer... renderers);

  void setRendererEnabled(int rendererIndex, boolean enabled);

  boolean getRendererEnabled(int rendererIndex);

  int getPlaybackState();

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void seekTo(long positionMs);

  void sendMessage(ExoPlayerComponent target, int messageType, Object message);

  long getDuration();

  long getCurrentPosition();

  int getBufferedPercentage();

  void release();
}
