// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): the tracks and samples a renderer reads.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

  int NOTHING_READ = 0;
  int SAMPLE_READ = 1;

  /** Returns true once the tracks are known. */
  boolean prepare() throws IOException;

  int getTrackCount();

  TrackInfo getTrackInfo(int track);

  void enable(int track, long positionUs);

  boolean continueBuffering(long positionUs);

  void disable(int track);

  void seekToUs(long positionUs);

  long getBufferedPositionUs();

  void release();

  /** Returns SAMPLE_READ after filling sampleHolder, else NOTHING_READ. */
  int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder,
      boolean onlyReadDiscontinuity) throws IOException;
}
