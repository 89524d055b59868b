// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): shows subtitles.
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads one sample (the whole subtitle file) from its source when enabled, parses it with the
 * first parser that can parse the track, and hands the text at the current position to its
 * TextRenderer on the given looper whenever it changes.
 */
public class TextTrackRenderer extends TrackRenderer {

  private final SampleSource mSource;
  private final TextRenderer mTextRenderer;
  private final Handler mTextHandler;
  private final SubtitleParser[] mParsers;
  private final MediaFormatHolder mFormatHolder = new MediaFormatHolder();
  private final SampleHolder mSampleHolder = new SampleHolder();
  private int mTrack;
  private SubtitleParser mParser;
  private Subtitle mSubtitle;
  private String mText;

  public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper,
      SubtitleParser... subtitleParsers) {
    mSource = source;
    mTextRenderer = textRenderer;
    mTextHandler = new Handler(textRendererLooper);
    mParsers = subtitleParsers;
  }

  @Override
  protected int doPrepare() throws IOException {
    if (!mSource.prepare()) {
      return STATE_UNPREPARED;
    }
    for (int i = 0; i < mSource.getTrackCount(); i++) {
      for (SubtitleParser parser : mParsers) {
        if (parser.canParse(mSource.getTrackInfo(i).mimeType)) {
          mTrack = i;
          mParser = parser;
          return STATE_PREPARED;
        }
      }
    }
    return STATE_IGNORE;
  }

  @Override
  protected void onEnabled(long positionUs) {
    mSource.enable(mTrack, positionUs);
  }

  @Override
  protected void doSomeWork(long positionUs) throws IOException {
    if (mSubtitle == null && mSource.readData(mTrack, positionUs, mFormatHolder, mSampleHolder, false)
        == SampleSource.SAMPLE_READ) {
      mSubtitle = mParser.parse(new ByteArrayInputStream(mSampleHolder.data.array(),
          mSampleHolder.data.arrayOffset(), mSampleHolder.size), null, 0);
    }
    String text = mSubtitle == null ? null : mSubtitle.getText(positionUs);
    if (!TextUtils.equals(text, mText)) {
      mText = text;
      postText(text);
    }
  }

  @Override
  protected void seekTo(long positionUs) {
    mSource.seekToUs(positionUs);
  }

  /** Clears the text; the source is read again when enabled again. */
  @Override
  protected void onDisabled() {
    mSource.disable(mTrack);
    mSubtitle = null;
    mText = null;
    postText(null);
  }

  @Override
  protected void onReleased() {
    mSource.release();
  }

  private void postText(final String text) {
    mTextHandler.post(() -> mTextRenderer.onText(text));
  }
}
