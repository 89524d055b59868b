// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): content that cannot be parsed.
package com.google.android.exoplayer;

import java.io.IOException;

public class ParserException extends IOException {

  public ParserException(String message) {
    super(message);
  }
}
