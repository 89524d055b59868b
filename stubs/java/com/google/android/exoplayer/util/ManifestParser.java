// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): parses a loaded manifest.
package com.google.android.exoplayer.util;

import java.io.IOException;
import java.io.InputStream;

public interface ManifestParser<T> {

  T parse(InputStream inputStream) throws IOException;
}
