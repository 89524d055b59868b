// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a track's type and length.
package com.google.android.exoplayer;

public final class TrackInfo {

  public final String mimeType;
  public final long durationUs;
  /** The video size in pixels, 0 when unknown or not video. */
  public final int width;
  public final int height;

  public TrackInfo(String mimeType, long durationUs) {
    this(mimeType, durationUs, 0, 0);
  }

  public TrackInfo(String mimeType, long durationUs, int width, int height) {
    this.mimeType = mimeType;
    this.durationUs = durationUs;
    this.width = width;
    this.height = height;
  }
}
