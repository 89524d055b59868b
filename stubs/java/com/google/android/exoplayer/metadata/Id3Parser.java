// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): ID3 parser (no ID3 is demuxed, so it parses nothing).
package com.google.android.exoplayer.metadata;

public final class Id3Parser {
}
