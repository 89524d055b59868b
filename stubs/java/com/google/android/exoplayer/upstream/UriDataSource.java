// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a DataSource for URIs (nothing is loaded through it).
package com.google.android.exoplayer.upstream;

public class UriDataSource implements DataSource {

  public UriDataSource(String userAgent, DefaultBandwidthMeter transferListener) {
  }
}
