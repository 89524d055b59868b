// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): holds a sample's format (none is read).
package com.google.android.exoplayer;

public final class MediaFormatHolder {
}
