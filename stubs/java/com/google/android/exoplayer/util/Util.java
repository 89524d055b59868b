// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): helpers.
package com.google.android.exoplayer.util;

import java.util.Arrays;

public final class Util {

  private Util() {
  }

  /**
   * Returns the index of the first element of the sorted array that is greater than key (or equal
   * to it, if inclusive); if there is none, a.length, or a.length - 1 if stayInBounds.
   */
  public static int binarySearchCeil(long[] a, long key, boolean inclusive, boolean stayInBounds) {
    int index = Arrays.binarySearch(a, key);
    if (index < 0) {
      index = ~index;
    } else if (inclusive) {
      while (index > 0 && a[index - 1] == key) {
        index--;
      }
    } else {
      while (index < a.length && a[index] == key) {
        index++;
      }
    }
    return stayInBounds ? Math.min(index, a.length - 1) : index;
  }
}
