// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): receives the text to show.
package com.google.android.exoplayer.text;

public interface TextRenderer {

  /** The text to show, or null for none. */
  void onText(String text);
}
