/*
 * Serves in-memory byte arrays to ExoPlayer as subtitle tracks, one array per track, each reported
 * as "text/srt". The track to read is chosen by sending MSG_SELECT_TRACK to handleMessage, not by
 * enable, and until then readData yields nothing. Once a track is selected, each readData call
 * hands over that track's whole array as one sample. Preparation and buffering report completion
 * at once, and seeks are only recorded.
 */
package de.norvovik.player_impl;

import android.annotation.TargetApi;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;

import de.norvovik.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class  ByteArrayMultiTrackSampleSource implements SampleSource, ExoPlayer.ExoPlayerComponent {

  /** A message type for selecting the current track. The message object must be an integer
   * containing the selected track index. */
  public static final int MSG_SELECT_TRACK = 1;

  /**
   * One complete track per element, where the list index is the track number sent with
   * MSG_SELECT_TRACK. A null list reports zero tracks and reads nothing.
   */
  private final ArrayList<byte[]> mBuffers;
  private long mSeekTimeUs;

  /** The index of the track which is supplying samples, or -1 if no track is selected. */
  private int mCurrentTrack;


  public ByteArrayMultiTrackSampleSource(ArrayList<byte[]> buffers) {
    mBuffers = buffers;
    // Starting at -1 keeps readData returning NOTHING_READ until a track is selected by message.
    mCurrentTrack = -1;
  }

  @Override
  public boolean prepare() throws IOException {
    return true;
  }

  @Override
  public int getTrackCount() {
    return mBuffers != null ? mBuffers.size() : 0;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return new TrackInfo("text/srt", -2L);
  }

  @Override
  public void enable(int track, long positionUs) {
    // The track argument is ignored here; only handleMessage changes the track being read.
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
    if (mBuffers == null || mCurrentTrack == -1)
      return SampleSource.NOTHING_READ;


    Log.d(this, "readData(...) currentTrack: " + mCurrentTrack);
    // A new wrapper over the full array is made on each call, so the whole track is delivered as
    // one sample regardless of positionUs.
    ByteBuffer buffer = ByteBuffer.wrap(mBuffers.get(mCurrentTrack));

    if (sampleHolder.data == null || sampleHolder.data != buffer) {
      sampleHolder.size = mBuffers.get(mCurrentTrack).length;
      sampleHolder.data = buffer;
    }

    mSeekTimeUs = positionUs;
    return SampleSource.SAMPLE_READ;
  }



  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    // The message object is cast to Integer and later used as an index into mBuffers; other
    // message types leave the selection unchanged.
    if (messageType == MSG_SELECT_TRACK)
      mCurrentTrack = (Integer) message;
    
    Log.d(this, "handleMessage(...) currentTrack: " + mCurrentTrack + " msg: " + (Integer) message);
  }

}
