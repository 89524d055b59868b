// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): parses a subtitle file.
package com.google.android.exoplayer.text;

import java.io.IOException;
import java.io.InputStream;

public interface SubtitleParser {

  boolean canParse(String mimeType);

  Subtitle parse(InputStream inputStream, String inputEncoding, long startTimeUs) throws IOException;
}
