// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a video and an audio track lasting the playlist's duration; no samples are read.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

/**
 * Always prepared with two fixed mp2t tracks, fully buffered, and readData never returns a sample,
 * while ExoPlayer's source loads chunks and reads samples.
 */
public class HlsSampleSource implements SampleSource {

  private static final String[] MIME_TYPES = {"video/mp2t", "audio/mp2t"};

  private final HlsChunkSource mChunkSource;

  public HlsSampleSource(HlsChunkSource chunkSource, boolean switchingVariantsSeamlessly,
      int downstreamRendererCount) {
    mChunkSource = chunkSource;
  }

  @Override
  public boolean prepare() {
    return true;
  }

  @Override
  public int getTrackCount() {
    return MIME_TYPES.length;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return new TrackInfo(MIME_TYPES[track], mChunkSource.getDurationUs());
  }

  @Override
  public void enable(int track, long positionUs) {
  }

  @Override
  public boolean continueBuffering(long positionUs) {
    return true;
  }

  @Override
  public void disable(int track) {
  }

  @Override
  public void seekToUs(long positionUs) {
  }

  @Override
  public long getBufferedPositionUs() {
    return mChunkSource.getDurationUs();
  }

  @Override
  public void release() {
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) {
    return NOTHING_READ;
  }
}
