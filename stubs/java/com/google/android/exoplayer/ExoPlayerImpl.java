// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): runs the renderers on its own thread.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls from the app are posted to a HandlerThread, which prepares the renderers, enables them,
 * calls doSomeWork every WORK_INTERVAL_MS with a position that runs with SystemClock while ready
 * and playing, and posts state changes and errors to the main looper.
 */
final class ExoPlayerImpl implements ExoPlayer, Handler.Callback {

  private static final int MSG_PREPARE = 1;
  private static final int MSG_PLAY_WHEN_READY = 2;
  private static final int MSG_SEEK = 3;
  private static final int MSG_ENABLED = 4;
  private static final int MSG_CUSTOM = 5;
  private static final int MSG_WORK = 6;
  private static final int MSG_RELEASE = 7;
  private static final int WORK_INTERVAL_MS = 10;

  private final HandlerThread mThread = new HandlerThread("ExoPlayer");
  private final Handler mHandler;
  private final Handler mEventHandler = new Handler(Looper.getMainLooper());
  private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
  private final AtomicInteger mPendingSeeks = new AtomicInteger();
  // App side (main thread).
  private final boolean[] mEnabled;
  private boolean mPlayWhenReady;
  private int mState = STATE_IDLE;
  private volatile long mSeekPositionMs;
  // Written by the player's thread.
  private volatile long mPositionUs;
  private volatile long mDurationUs = TrackRenderer.UNKNOWN_TIME_US;
  private volatile long mBufferedPositionUs = TrackRenderer.UNKNOWN_TIME_US;
  // Player's thread only.
  private final boolean[] mRendererEnabled;
  private TrackRenderer[] mRenderers;
  private int mInternalState = STATE_IDLE;
  private boolean mPrepared;
  private boolean mPlaying;
  private boolean mClockRunning;
  private long mBasePositionUs;
  private long mClockStartUs;

  ExoPlayerImpl(int rendererCount) {
    mEnabled = new boolean[rendererCount];
    mRendererEnabled = new boolean[rendererCount];
    Arrays.fill(mEnabled, true);
    Arrays.fill(mRendererEnabled, true);
    mThread.start();
    mHandler = new Handler(mThread.getLooper(), this);
  }

  @Override
  public void addListener(Listener listener) {
    mListeners.add(listener);
  }

  @Override
  public void prepare(TrackRenderer... renderers) {
    mState = STATE_PREPARING;
    mHandler.obtainMessage(MSG_PREPARE, renderers).sendToTarget();
  }

  @Override
  public void setRendererEnabled(int rendererIndex, boolean enabled) {
    if (mEnabled[rendererIndex] != enabled) {
      mEnabled[rendererIndex] = enabled;
      mHandler.obtainMessage(MSG_ENABLED, rendererIndex, enabled ? 1 : 0).sendToTarget();
    }
  }

  @Override
  public boolean getRendererEnabled(int rendererIndex) {
    return mEnabled[rendererIndex];
  }

  /** The state last reported to the listeners. */
  @Override
  public int getPlaybackState() {
    return mState;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (mPlayWhenReady != playWhenReady) {
      mPlayWhenReady = playWhenReady;
      mHandler.obtainMessage(MSG_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
      for (Listener listener : mListeners) {
        listener.onPlayerStateChanged(playWhenReady, mState);
      }
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return mPlayWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    mSeekPositionMs = positionMs;
    mPendingSeeks.incrementAndGet();
    mHandler.obtainMessage(MSG_SEEK, positionMs).sendToTarget();
  }

  @Override
  public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
    mHandler.obtainMessage(MSG_CUSTOM, messageType, 0, new Object[] {target, message}).sendToTarget();
  }

  @Override
  public long getDuration() {
    long durationUs = mDurationUs;
    return durationUs < 0 ? UNKNOWN_TIME : durationUs / 1000;
  }

  @Override
  public long getCurrentPosition() {
    return mPendingSeeks.get() > 0 ? mSeekPositionMs : mPositionUs / 1000;
  }

  @Override
  public int getBufferedPercentage() {
    long durationUs = mDurationUs;
    long bufferedUs = mBufferedPositionUs;
    return durationUs <= 0 || bufferedUs < 0 ? 0 : (int) Math.min(100, bufferedUs * 100 / durationUs);
  }

  @Override
  public void release() {
    mListeners.clear();
    // Returns without waiting for the player's thread to release the renderers, whereas ExoPlayer
    // 1.x blocks in release until its internal thread has finished releasing.
    mHandler.sendEmptyMessage(MSG_RELEASE);
  }

  @Override
  public boolean handleMessage(Message msg) {
    try {
      switch (msg.what) {
        case MSG_PREPARE:
          resetRenderers(true);
          mRenderers = (TrackRenderer[]) msg.obj;
          setState(STATE_PREPARING);
          doSomeWork();
          break;
        case MSG_PLAY_WHEN_READY:
          mPlaying = msg.arg1 != 0;
          if (mInternalState == STATE_READY && mPlaying) {
            startClock();
          } else {
            stopClock();
          }
          break;
        case MSG_SEEK:
          seekInternal((Long) msg.obj);
          break;
        case MSG_ENABLED:
          setRendererEnabledInternal(msg.arg1, msg.arg2 != 0);
          break;
        case MSG_CUSTOM:
          Object[] target = (Object[]) msg.obj;
          ((ExoPlayerComponent) target[0]).handleMessage(msg.arg1, target[1]);
          break;
        case MSG_WORK:
          doSomeWork();
          break;
        case MSG_RELEASE:
          resetRenderers(true);
          mThread.quit();
          break;
      }
    } catch (Exception e) {
      final ExoPlaybackException error =
          e instanceof ExoPlaybackException ? (ExoPlaybackException) e : new ExoPlaybackException(e);
      resetRenderers(false);
      mEventHandler.post(() -> {
        for (Listener listener : mListeners) {
          listener.onPlayerError(error);
        }
      });
      setState(STATE_IDLE);
    }
    return true;
  }

  private void doSomeWork() throws ExoPlaybackException, IOException {
    if (mRenderers == null) {
      return;
    }
    if (!mPrepared && !prepareRenderers()) {
      scheduleWork();
      return;
    }
    long positionUs = positionUs();
    long bufferedUs = TrackRenderer.UNKNOWN_TIME_US;
    boolean ready = true;
    boolean ended = true;
    for (TrackRenderer renderer : mRenderers) {
      if (renderer != null && renderer.mState == TrackRenderer.STATE_ENABLED) {
        renderer.doSomeWork(positionUs);
        ready &= renderer.isReady();
        ended &= renderer.isEnded();
        long rendererBufferedUs = renderer.getBufferedPositionUs();
        if (rendererBufferedUs >= 0 && (bufferedUs < 0 || rendererBufferedUs < bufferedUs)) {
          bufferedUs = rendererBufferedUs;
        }
      }
    }
    mBufferedPositionUs = bufferedUs;
    if (ended) {
      stopClock();
      if (mDurationUs >= 0 && mBasePositionUs > mDurationUs) {
        mBasePositionUs = mDurationUs;
      }
      mPositionUs = mBasePositionUs;
      setState(STATE_ENDED);
      return;
    }
    if (mInternalState == STATE_BUFFERING && ready) {
      setState(STATE_READY);
      if (mPlaying) {
        startClock();
      }
    } else if (mInternalState == STATE_READY && !ready) {
      stopClock();
      setState(STATE_BUFFERING);
    }
    mPositionUs = positionUs;
    scheduleWork();
  }

  /** Returns true when every renderer is prepared or ignored; then enables the wanted ones. */
  private boolean prepareRenderers() throws ExoPlaybackException, IOException {
    boolean allPrepared = true;
    for (TrackRenderer renderer : mRenderers) {
      if (renderer != null && renderer.prepare() == TrackRenderer.STATE_UNPREPARED) {
        allPrepared = false;
      }
    }
    if (!allPrepared) {
      return false;
    }
    mPrepared = true;
    long durationUs = TrackRenderer.UNKNOWN_TIME_US;
    for (int i = 0; i < mRenderers.length; i++) {
      TrackRenderer renderer = mRenderers[i];
      if (renderer != null && renderer.mState == TrackRenderer.STATE_PREPARED) {
        durationUs = Math.max(durationUs, renderer.getDurationUs());
        if (mRendererEnabled[i]) {
          renderer.enable(mBasePositionUs);
        }
      }
    }
    mDurationUs = durationUs;
    setState(STATE_BUFFERING);
    return true;
  }

  private void seekInternal(long positionMs) throws ExoPlaybackException, IOException {
    try {
      stopClock();
      mBasePositionUs = positionMs * 1000;
      mPositionUs = mBasePositionUs;
      if (mPrepared) {
        for (TrackRenderer renderer : mRenderers) {
          if (renderer != null && renderer.mState == TrackRenderer.STATE_ENABLED) {
            renderer.seekTo(mBasePositionUs);
          }
        }
        setState(STATE_BUFFERING);
        doSomeWork();
      }
    } finally {
      mPendingSeeks.decrementAndGet();
    }
  }

  private void setRendererEnabledInternal(int index, boolean enabled) {
    mRendererEnabled[index] = enabled;
    TrackRenderer renderer = mRenderers == null ? null : mRenderers[index];
    if (mPrepared && renderer != null && renderer.mState >= TrackRenderer.STATE_PREPARED
        && (renderer.mState == TrackRenderer.STATE_ENABLED) != enabled) {
      if (enabled) {
        renderer.enable(positionUs());
      } else {
        renderer.disable();
      }
    }
  }

  /** Disables the renderers and, if release, releases them and forgets them. */
  private void resetRenderers(boolean release) {
    mHandler.removeMessages(MSG_WORK);
    stopClock();
    mPrepared = false;
    if (mRenderers == null) {
      return;
    }
    for (TrackRenderer renderer : mRenderers) {
      if (renderer != null) {
        if (renderer.mState == TrackRenderer.STATE_ENABLED) {
          renderer.disable();
        }
        if (release) {
          renderer.onReleased();
        }
      }
    }
    if (release) {
      mRenderers = null;
    }
  }

  private void setState(final int state) {
    mInternalState = state;
    mEventHandler.post(() -> {
      mState = state;
      for (Listener listener : mListeners) {
        listener.onPlayerStateChanged(mPlayWhenReady, state);
      }
    });
  }

  private void scheduleWork() {
    mHandler.removeMessages(MSG_WORK);
    mHandler.sendEmptyMessageDelayed(MSG_WORK, WORK_INTERVAL_MS);
  }

  private long positionUs() {
    // The position always advances with SystemClock, whereas ExoPlayer 1.x takes it from an
    // enabled renderer that provides its own media clock, such as an audio renderer, and falls
    // back to a standalone clock only when none does.
    return mClockRunning ? mBasePositionUs + nowUs() - mClockStartUs : mBasePositionUs;
  }

  private void startClock() {
    if (!mClockRunning) {
      mClockRunning = true;
      mClockStartUs = nowUs();
      for (TrackRenderer renderer : mRenderers) {
        if (renderer != null && renderer.mState == TrackRenderer.STATE_ENABLED) {
          renderer.onStarted();
        }
      }
    }
  }

  private void stopClock() {
    if (mClockRunning) {
      mBasePositionUs = positionUs();
      mClockRunning = false;
    }
  }

  private static long nowUs() {
    return SystemClock.elapsedRealtime() * 1000;
  }
}
