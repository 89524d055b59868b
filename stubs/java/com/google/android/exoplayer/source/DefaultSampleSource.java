// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): the extractor's tracks; no samples are read.
package com.google.android.exoplayer.source;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;

public class DefaultSampleSource implements SampleSource {

  private final FrameworkSampleExtractor mSampleExtractor;
  private TrackInfo[] mTrackInfos;

  public DefaultSampleSource(FrameworkSampleExtractor sampleExtractor, int downstreamRendererCount) {
    mSampleExtractor = sampleExtractor;
  }

  /** Reads the header once, for all the renderers that share this source. */
  @Override
  public boolean prepare() throws IOException {
    if (mTrackInfos == null) {
      mTrackInfos = mSampleExtractor.prepare();
    }
    return true;
  }

  @Override
  public int getTrackCount() {
    return mTrackInfos.length;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return mTrackInfos[track];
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

  /** Nothing is loaded beyond the header, so the whole movie counts as buffered. */
  @Override
  public long getBufferedPositionUs() {
    return mTrackInfos.length == 0 ? TrackRenderer.UNKNOWN_TIME_US : mTrackInfos[0].durationUs;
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
