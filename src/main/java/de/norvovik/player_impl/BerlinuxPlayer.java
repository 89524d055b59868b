package de.norvovik.player_impl;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the renderers that a {@link RendererBuilder} builds on the media engine and hands state
 * changes, errors, video size, text and ID3 metadata to its listeners on the main thread.
 * Renderer types: 0 video, 1 audio, 2 text, 3 ID3 metadata.
 */
public class BerlinuxPlayer implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener,
    MediaCodecAudioTrackRenderer.EventListener, TextRenderer {

  /** Builds the renderers, now or later, and hands them to the callback on the main thread. */
  public interface RendererBuilder {
    void buildRenderers(BerlinuxPlayer player, RendererBuilderCallback callback);
  }

  public interface Listener {
    /** States: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended. */
    void onStateChanged(boolean playWhenReady, int playbackState);

    void onError(Exception e);

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
  }

  public interface TextListener {
    void onText(String text);
  }

  public interface Id3MetadataListener {
    void onId3Metadata(Map<String, Object> metadata);
  }

  /** Load and bandwidth info; the media engine stand-in reports none. */
  public interface InfoListener {
  }

  public interface InternalErrorListener {
    void onRendererInitializationError(Exception e);
  }

  public static final int RENDERER_COUNT = 5;
  public static final int TYPE_VIDEO = 0;
  public static final int TYPE_AUDIO = 1;
  public static final int TYPE_TEXT = 2;
  public static final int TYPE_METADATA = 3;

  /** Hands the built renderers of one prepare to the player; ignored once outdated. */
  public final class RendererBuilderCallback {

    private RendererBuilderCallback() {
    }

    /**
     * @param trackNames names of each type's tracks, or null
     * @param multiTrackSources each type's source for MSG_SELECT_TRACK, or null
     * @param renderers the renderers by type, null where there is none
     * @param textSource the text renderer's source, or null
     */
    public void onRenderers(String[][] trackNames, ExoPlayer.ExoPlayerComponent[] multiTrackSources,
        TrackRenderer[] renderers, ByteArrayMultiTrackSampleSource textSource) {
      if (mBuilderCallback == this) {
        mBuilderCallback = null;
        mTrackNames = trackNames != null ? trackNames : new String[RENDERER_COUNT][];
        mMultiTrackSources = multiTrackSources != null
            ? multiTrackSources : new ExoPlayer.ExoPlayerComponent[RENDERER_COUNT];
        if (textSource != null) {
          mMultiTrackSources[TYPE_TEXT] = textSource;
        }
        mRenderers = renderers;
        mPlayer.prepare(renderers);
        pushSurface();
        for (int type = 0; type < RENDERER_COUNT; type++) {
          pushTrackSelection(type);
        }
      }
    }

    public void onRenderersError(Exception e) {
      if (mBuilderCallback == this) {
        mBuilderCallback = null;
        if (mInternalErrorListener != null) {
          mInternalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : mListeners) {
          listener.onError(e);
        }
        reportPlayerState(getPlayWhenReady(), ExoPlayer.STATE_IDLE);
      }
    }
  }

  private final RendererBuilder mRendererBuilder;
  private final ExoPlayer mPlayer;
  private final Handler mMainHandler;
  private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
  private final int[] mSelectedTracks = new int[RENDERER_COUNT];

  /** The callback of the build in progress, null when none is. */
  private RendererBuilderCallback mBuilderCallback;
  private String[][] mTrackNames;
  private ExoPlayer.ExoPlayerComponent[] mMultiTrackSources;
  private TrackRenderer[] mRenderers;
  private Surface mSurface;
  private boolean mLastReportedPlayWhenReady;
  private int mLastReportedState = ExoPlayer.STATE_IDLE;

  private TextListener mTextListener;
  private Id3MetadataListener mId3MetadataListener;
  private InfoListener mInfoListener;
  private InternalErrorListener mInternalErrorListener;

  public BerlinuxPlayer(RendererBuilder rendererBuilder) {
    mRendererBuilder = rendererBuilder;
    mMainHandler = new Handler(Looper.getMainLooper());
    mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
    mPlayer.addListener(this);
  }

  public void addListener(Listener listener) {
    mListeners.add(listener);
  }

  public void setTextListener(TextListener listener) {
    mTextListener = listener;
  }

  public void setMetadataListener(Id3MetadataListener listener) {
    mId3MetadataListener = listener;
  }

  public void setInfoListener(InfoListener listener) {
    mInfoListener = listener;
  }

  public void setInternalErrorListener(InternalErrorListener listener) {
    mInternalErrorListener = listener;
  }

  /** Builds the renderers anew and prepares them; a seekTo before this is kept. */
  public void prepare() {
    mTrackNames = null;
    mMultiTrackSources = null;
    mRenderers = null;
    mBuilderCallback = new RendererBuilderCallback();
    reportPlayerState(getPlayWhenReady(), ExoPlayer.STATE_PREPARING);
    mRendererBuilder.buildRenderers(this, mBuilderCallback);
  }

  public void setSurface(Surface surface) {
    mSurface = surface;
    pushSurface();
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    mPlayer.setPlayWhenReady(playWhenReady);
  }

  public boolean getPlayWhenReady() {
    return mPlayer.getPlayWhenReady();
  }

  public void seekTo(long positionMs) {
    mPlayer.seekTo(positionMs);
  }

  public long getCurrentPosition() {
    return mPlayer.getCurrentPosition();
  }

  /** The duration in ms, or -1 if unknown. */
  public long getDuration() {
    return mPlayer.getDuration();
  }

  public int getBufferedPercentage() {
    return mPlayer.getBufferedPercentage();
  }

  public void release() {
    mBuilderCallback = null;
    mRenderers = null;
    mSurface = null;
    mPlayer.release();
  }

  /** The names of the tracks of a renderer type, or null. */
  public String[] getTracks(int type) {
    return mTrackNames == null ? null : mTrackNames[type];
  }

  public boolean isRendererEnabled(int type) {
    return mPlayer.getRendererEnabled(type);
  }

  public int getSelectedTrackIndex(int type) {
    return mSelectedTracks[type];
  }

  /** Selects a track of a renderer type; -1 disables the renderer. */
  public void selectTrack(int type, int index) {
    mSelectedTracks[type] = index;
    pushTrackSelection(type);
  }

  public Handler getMainHandler() {
    return mMainHandler;
  }

  public MetadataTrackRenderer.MetadataRenderer<Map<String, Object>> getId3MetadataRenderer() {
    return new MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>() {
      @Override
      public void onMetadata(Map<String, Object> metadata) {
        if (mId3MetadataListener != null) {
          mId3MetadataListener.onId3Metadata(metadata);
        }
      }
    };
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    reportPlayerState(playWhenReady, mBuilderCallback != null ? ExoPlayer.STATE_PREPARING : playbackState);
  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    for (Listener listener : mListeners) {
      listener.onError(e);
    }
  }

  @Override
  public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    for (Listener listener : mListeners) {
      listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
    }
  }

  @Override
  public void onText(String text) {
    if (mTextListener != null) {
      mTextListener.onText(text);
    }
  }

  private void reportPlayerState(boolean playWhenReady, int state) {
    if (playWhenReady != mLastReportedPlayWhenReady || state != mLastReportedState) {
      mLastReportedPlayWhenReady = playWhenReady;
      mLastReportedState = state;
      for (Listener listener : mListeners) {
        listener.onStateChanged(playWhenReady, state);
      }
    }
  }

  private void pushSurface() {
    if (mRenderers != null && mRenderers[TYPE_VIDEO] != null) {
      mPlayer.sendMessage(mRenderers[TYPE_VIDEO], MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
    }
  }

  /** Hands the selected track to the type's source and enables or disables its renderer. */
  private void pushTrackSelection(int type) {
    if (mRenderers == null) {
      return;
    }
    int index = mSelectedTracks[type];
    if (index != -1 && mMultiTrackSources[type] != null) {
      // Disabled first, so that the renderer reads the newly selected track when enabled again.
      mPlayer.setRendererEnabled(type, false);
      mPlayer.sendMessage(mMultiTrackSources[type], ByteArrayMultiTrackSampleSource.MSG_SELECT_TRACK, index);
    }
    mPlayer.setRendererEnabled(type, index != -1);
  }
}
