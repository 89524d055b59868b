// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): argument checks.
package com.google.android.exoplayer.util;

public final class Assertions {

  private Assertions() {
  }

  public static void checkArgument(boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }
}
