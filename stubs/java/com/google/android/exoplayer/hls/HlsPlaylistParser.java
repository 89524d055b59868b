// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): parses an HLS media playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.util.ManifestParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Only sums #EXTINF seconds after an #EXTM3U first line (9.5 + 10 gives 19500000 µs), while
 * ExoPlayer's parser also keeps segments and variants.
 */
public class HlsPlaylistParser implements ManifestParser<HlsPlaylist> {

  private static final String EXTINF = "#EXTINF:";

  @Override
  public HlsPlaylist parse(InputStream inputStream) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
    String line = reader.readLine();
    if (line == null || !line.trim().equals("#EXTM3U")) {
      throw new ParserException("Not an HLS playlist: no #EXTM3U");
    }
    double seconds = 0;
    while ((line = reader.readLine()) != null) {
      if (line.startsWith(EXTINF)) {
        int end = line.indexOf(',');
        try {
          seconds += Double.parseDouble(line.substring(EXTINF.length(), end < 0 ? line.length() : end).trim());
        } catch (NumberFormatException e) {
          throw new ParserException("Bad #EXTINF: " + line);
        }
      }
    }
    return new HlsPlaylist((long) (seconds * 1000000));
  }
}
