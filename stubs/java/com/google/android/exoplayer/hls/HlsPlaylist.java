// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): an HLS playlist.
package com.google.android.exoplayer.hls;

public final class HlsPlaylist {

  /** The sum of the segments' #EXTINF durations. */
  public final long durationUs;

  public HlsPlaylist(long durationUs) {
    this.durationUs = durationUs;
  }
}
