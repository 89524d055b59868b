// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): renders ID3 metadata.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

/** No source demuxes ID3, so this renderer has no track and is ignored. */
public class MetadataTrackRenderer<T> extends TrackRenderer {

  public interface MetadataRenderer<T> {
    void onMetadata(T metadata);
  }

  public MetadataTrackRenderer(SampleSource source, Id3Parser metadataParser,
      MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
  }

  @Override
  protected int doPrepare() {
    return STATE_IGNORE;
  }

  @Override
  protected void doSomeWork(long positionUs) {
  }
}
