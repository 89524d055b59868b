// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): parsed subtitles.
package com.google.android.exoplayer.text;

public interface Subtitle {

  long getStartTime();

  /** The index of the first event after timeUs, or -1 if none. */
  int getNextEventTimeIndex(long timeUs);

  int getEventTimeCount();

  long getEventTime(int index);

  long getLastEventTime();

  /** The text shown at timeUs, or null. */
  String getText(long timeUs);
}
