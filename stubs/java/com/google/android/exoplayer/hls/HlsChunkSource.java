// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): the chunks of an HLS playlist (none is loaded).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

public class HlsChunkSource {

  private final HlsPlaylist mPlaylist;

  public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
      DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
    mPlaylist = playlist;
  }

  public long getDurationUs() {
    return mPlaylist.durationUs;
  }
}
