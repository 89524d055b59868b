// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): renders the first audio track (decodes nothing).
package com.google.android.exoplayer;

import android.os.Handler;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

  /** Nothing is decoded, so there are no audio events. */
  public interface EventListener {
  }

  public MediaCodecAudioTrackRenderer(SampleSource source) {
    super(source, "audio/");
  }

  public MediaCodecAudioTrackRenderer(SampleSource source, Object drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
    this(source);
  }
}
