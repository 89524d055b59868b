/*
 * Single-track subtitle source over one in-memory byte array. Each readData call returns the
 * entire array as one sample, whatever track or position is asked for, and preparation and
 * buffering succeed immediately.
 */
package de.norvovik.player_impl;

import android.annotation.TargetApi;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

public class ByteArraySampleSource implements SampleSource {

  private final byte [] mBuffer;
  private long mSeekTimeUs;


  /**
   * The array is dereferenced on every readData call, so it must not be null.
   */
  public ByteArraySampleSource(byte[] buffer) {
    mBuffer = buffer;
  }

  @Override
  public boolean prepare() throws IOException {
    return true;
  }

  @Override
  public int getTrackCount() {
    // Fixed at one; the track index passed to the other methods is never checked.
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return new TrackInfo("text/srt", -2L);
  }

  @Override
  public void enable(int track, long positionUs) {
    seekToUs(positionUs);
  }

  @Override
  public boolean continueBuffering(long positionUs) {
    return true;
  }

  @TargetApi(18)
  private Map<UUID, byte[]> getPsshInfoV18() {
    return null;
  }

  @Override
  public void disable(int track) {
  }

  @Override
  public void seekToUs(long positionUs) {
    if (mSeekTimeUs != positionUs) 
      mSeekTimeUs = positionUs;
  }

  @Override
  public long getBufferedPositionUs() {
    return TrackRenderer.UNKNOWN_TIME_US;
  }

  @Override
  public void release() {

  }



  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder,
                      SampleHolder sampleHolder, boolean onlyReadDiscontinuity) throws IOException {

    sampleHolder.size = mBuffer.length;
    sampleHolder.data = ByteBuffer.wrap(mBuffer);

    // Unlike seekToUs and enable, a read does not keep positionUs.
    mSeekTimeUs = -1;
    return SampleSource.SAMPLE_READ;
  }

}
