// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): reads only an MP4's header.
package com.google.android.exoplayer.source;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.TrackRenderer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads the boxes of an MP4 (http, https or file URI) up to the end of moov: the duration from
 * moov/mvhd, the size of the first video track from its tkhd, and whether there is an audio track.
 */
public final class FrameworkSampleExtractor {

  private static final int MOOV = 0x6d6f6f76;
  private static final int TRAK = 0x7472616b;
  private static final int MDIA = 0x6d646961;
  private static final int MVHD = 0x6d766864;
  private static final int TKHD = 0x746b6864;
  private static final int HDLR = 0x68646c72;
  private static final int VIDE = 0x76696465;
  private static final int SOUN = 0x736f756e;

  private final Uri mUri;
  private final Map<String, String> mHeaders;
  private long mTimescale;
  private long mDuration;
  private int mHandlerType;
  private int mTrackWidth;
  private int mTrackHeight;
  private TrackInfo mVideoTrack;
  private boolean mHasAudio;

  public FrameworkSampleExtractor(Context context, Uri uri, Map<String, String> headers) {
    mUri = uri;
    mHeaders = headers;
  }

  /** Reads the header and returns the first video and the first audio track, if any. */
  public TrackInfo[] prepare() throws IOException {
    URLConnection connection = new URL(mUri.toString()).openConnection();
    if (mHeaders != null) {
      for (Map.Entry<String, String> header : mHeaders.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
    }
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()))) {
      while (true) {
        long size = in.readInt() & 0xffffffffL;
        int type = in.readInt();
        int headerSize = 8;
        if (size == 1) {
          size = in.readLong();
          headerSize = 16;
        }
        if (type == MOOV) {
          byte[] moov = new byte[(int) (size - headerSize)];
          in.readFully(moov);
          return parseMoov(ByteBuffer.wrap(moov));
        }
        if (size == 0) {
          break;
        }
        for (long left = size - headerSize; left > 0; ) {
          long skipped = in.skip(left);
          if (skipped <= 0) {
            in.readByte();
            skipped = 1;
          }
          left -= skipped;
        }
      }
    } catch (EOFException e) {
      // No moov before the end.
    }
    throw new ParserException("No moov box in " + mUri);
  }

  private TrackInfo[] parseMoov(ByteBuffer moov) {
    readBoxes(moov, moov.limit());
    long durationUs = mTimescale > 0 ? mDuration * 1000000 / mTimescale : TrackRenderer.UNKNOWN_TIME_US;
    ArrayList<TrackInfo> tracks = new ArrayList<>();
    if (mVideoTrack != null) {
      tracks.add(new TrackInfo("video/mp4", durationUs, mVideoTrack.width, mVideoTrack.height));
    }
    if (mHasAudio) {
      tracks.add(new TrackInfo("audio/mp4", durationUs));
    }
    return tracks.toArray(new TrackInfo[0]);
  }

  private void readBoxes(ByteBuffer box, int end) {
    while (box.position() + 8 <= end) {
      int start = box.position();
      long size = box.getInt() & 0xffffffffL;
      int type = box.getInt();
      if (size == 1) {
        size = box.getLong();
      } else if (size == 0) {
        size = end - start;
      }
      int boxEnd = (int) (start + size);
      if (type == TRAK) {
        mHandlerType = 0;
        readBoxes(box, boxEnd);
        if (mHandlerType == VIDE && mVideoTrack == null) {
          mVideoTrack = new TrackInfo("video/mp4", 0, mTrackWidth, mTrackHeight);
        } else if (mHandlerType == SOUN) {
          mHasAudio = true;
        }
      } else if (type == MDIA) {
        readBoxes(box, boxEnd);
      } else if (type == MVHD || type == TKHD) {
        // Version and flags, then the creation and modification times.
        int version = box.get();
        skip(box, 3 + (version == 1 ? 16 : 8));
        if (type == MVHD) {
          mTimescale = box.getInt() & 0xffffffffL;
          mDuration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
        } else {
          // Track id, reserved, duration; reserved, layer, group, volume, reserved, matrix.
          skip(box, (version == 1 ? 16 : 12) + 52);
          mTrackWidth = box.getInt() >>> 16;
          mTrackHeight = box.getInt() >>> 16;
        }
      } else if (type == HDLR) {
        // Version and flags, pre_defined.
        skip(box, 8);
        mHandlerType = box.getInt();
      }
      box.position(boxEnd);
    }
  }

  private static void skip(ByteBuffer box, int count) {
    box.position(box.position() + count);
  }
}
