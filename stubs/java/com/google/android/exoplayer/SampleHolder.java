// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): one sample read from a SampleSource.
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {

  public ByteBuffer data;
  public int size;
}
