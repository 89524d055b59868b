// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a TXXX (user text) ID3 frame.
package com.google.android.exoplayer.metadata;

public final class TxxxMetadata {

  public static final String TYPE = "TXXX";

  public final String description;
  public final String value;

  public TxxxMetadata(String description, String value) {
    this.description = description;
    this.value = value;
  }
}
