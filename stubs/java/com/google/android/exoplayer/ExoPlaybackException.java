// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a playback error.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

  public ExoPlaybackException(Throwable cause) {
    super(cause);
  }
}
