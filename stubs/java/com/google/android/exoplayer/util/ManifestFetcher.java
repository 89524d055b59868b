// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): loads a manifest.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ManifestFetcher<T> {

  public interface ManifestCallback<T> {
    void onManifest(String contentId, T manifest);

    void onManifestError(String contentId, IOException e);
  }

  private final ManifestParser<T> mParser;
  private final String mContentId;
  private final String mManifestUrl;
  private final String mUserAgent;

  public ManifestFetcher(ManifestParser<T> parser, String contentId, String manifestUrl,
      String userAgent) {
    mParser = parser;
    mContentId = contentId;
    mManifestUrl = manifestUrl;
    mUserAgent = userAgent;
  }

  /** Loads and parses the manifest on a new thread, then calls back on the given looper. */
  public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
    final Handler handler = new Handler(callbackLooper);
    new Thread("ManifestFetcher") {
      @Override
      public void run() {
        try {
          final T manifest = load();
          handler.post(() -> callback.onManifest(mContentId, manifest));
        } catch (final IOException e) {
          handler.post(() -> callback.onManifestError(mContentId, e));
        }
      }
    }.start();
  }

  private T load() throws IOException {
    URLConnection connection = new URL(mManifestUrl).openConnection();
    if (mUserAgent != null) {
      connection.setRequestProperty("User-Agent", mUserAgent);
    }
    try (InputStream in = connection.getInputStream()) {
      return mParser.parse(in);
    }
  }
}
