// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a bandwidth meter (nothing is measured).
package com.google.android.exoplayer.upstream;

public class DefaultBandwidthMeter {
}
