// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a source of data (nothing is loaded through it).
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
