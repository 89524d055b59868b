// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): renders the first video track (decodes nothing).
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

/** Reports the track's size to its listener once, when the player's clock first starts. */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

  public interface EventListener {
    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
  }

  /** The message object is the Surface to draw to. */
  public static final int MSG_SET_SURFACE = 1;

  private final Handler mEventHandler;
  private final EventListener mEventListener;
  private Surface mSurface;
  private boolean mSizeReported;

  public MediaCodecVideoTrackRenderer(SampleSource source, Object drmSessionManager,
      boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
      Object frameReleaseTimeHelper, Handler eventHandler, EventListener eventListener,
      int maxDroppedFrameCountToNotify) {
    this(source, videoScalingMode, allowedJoiningTimeMs, eventHandler, eventListener,
        maxDroppedFrameCountToNotify);
  }

  public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode,
      long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
      int maxDroppedFrameCountToNotify) {
    super(source, "video/");
    mEventHandler = eventHandler;
    mEventListener = eventListener;
  }

  @Override
  protected void onStarted() {
    final TrackInfo info = mTrackInfo;
    if (!mSizeReported && info.width > 0 && info.height > 0 && mEventListener != null) {
      mSizeReported = true;
      mEventHandler.post(() -> mEventListener.onVideoSizeChanged(info.width, info.height, 1f));
    }
  }

  @Override
  public void handleMessage(int messageType, Object message) {
    if (messageType == MSG_SET_SURFACE) {
      mSurface = (Surface) message;
    }
  }
}
