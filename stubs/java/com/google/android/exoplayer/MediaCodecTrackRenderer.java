// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a renderer that decodes nothing.
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Renders the first track of its source whose mime type starts with the given prefix: ready once
 * the source is prepared, ended at the track's duration.
 */
abstract class MediaCodecTrackRenderer extends TrackRenderer {

  private final SampleSource mSource;
  private final String mMimeTypePrefix;
  private int mTrack;
  private long mPositionUs;
  TrackInfo mTrackInfo;

  MediaCodecTrackRenderer(SampleSource source, String mimeTypePrefix) {
    mSource = source;
    mMimeTypePrefix = mimeTypePrefix;
  }

  @Override
  protected int doPrepare() throws IOException {
    if (!mSource.prepare()) {
      return STATE_UNPREPARED;
    }
    for (int i = 0; i < mSource.getTrackCount(); i++) {
      TrackInfo trackInfo = mSource.getTrackInfo(i);
      if (trackInfo.mimeType.startsWith(mMimeTypePrefix)) {
        mTrack = i;
        mTrackInfo = trackInfo;
        return STATE_PREPARED;
      }
    }
    return STATE_IGNORE;
  }

  @Override
  protected void onEnabled(long positionUs) {
    mSource.enable(mTrack, positionUs);
    mPositionUs = positionUs;
  }

  @Override
  protected void onDisabled() {
    mSource.disable(mTrack);
  }

  @Override
  protected void doSomeWork(long positionUs) {
    mPositionUs = positionUs;
  }

  @Override
  protected boolean isEnded() {
    return mTrackInfo.durationUs >= 0 && mPositionUs >= mTrackInfo.durationUs;
  }

  @Override
  protected long getDurationUs() {
    return mTrackInfo.durationUs;
  }

  /** Nothing is loaded, so the whole track counts as buffered. */
  @Override
  protected long getBufferedPositionUs() {
    return mTrackInfo.durationUs;
  }

  @Override
  protected void seekTo(long positionUs) {
    mSource.seekToUs(positionUs);
    mPositionUs = positionUs;
  }

  @Override
  protected void onReleased() {
    mSource.release();
  }
}
