/*
 * Checks MeasureUtils against Android MeasureSpecs: getMeasuredSize follows each spec mode, and
 * measureDimensionWithAspectRatio fits a ratio into the width and height specs together with
 * padding.
 */
package de.norvovik.ui.utils;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;

import android.graphics.Point;

import org.junit.Test;

public class MeasureUtilsTest {

    /**
     * Uses a 16:9 ratio with the same padding on all four sides; null as the last argument leaves
     * the method to supply the Point.
     */
    private static Point measure(int wMode, int w, int hMode, int h, int pad) {
        return MeasureUtils.measureDimensionWithAspectRatio(16, 9, pad, pad, pad, pad,
                makeMeasureSpec(w, wMode), makeMeasureSpec(h, hMode), null);
    }

    @Test
    public void measuredSizeFollowsSpecMode() {
        // EXACTLY gives the spec size, AT_MOST gives the smaller of the desired and spec sizes,
        // and UNSPECIFIED gives the desired size.
        assertEquals(200, MeasureUtils.getMeasuredSize(100, makeMeasureSpec(200, EXACTLY)));
        assertEquals(200, MeasureUtils.getMeasuredSize(300, makeMeasureSpec(200, AT_MOST)));
        assertEquals(100, MeasureUtils.getMeasuredSize(100, makeMeasureSpec(200, AT_MOST)));
        assertEquals(300, MeasureUtils.getMeasuredSize(300, makeMeasureSpec(200, UNSPECIFIED)));
    }

    @Test
    public void aspectRatioWithinSpecs() {
        // When both specs are EXACTLY, the ratio is ignored.
        assertEquals(new Point(400, 400), measure(EXACTLY, 400, EXACTLY, 400, 0));
        // With nothing specified, the result is the bare 16x9 plus 4 + 4 padding on each axis,
        // which gives 24x17.
        assertEquals(new Point(24, 17), measure(UNSPECIFIED, 0, UNSPECIFIED, 0, 4));
        // A width of 320 gives a height of 320 * 9 / 16 = 180, and the last line below shows the
        // same when only the height is bound.
        assertEquals(new Point(320, 180), measure(AT_MOST, 320, UNSPECIFIED, 0, 0));
        assertEquals(new Point(320, 180), measure(UNSPECIFIED, 0, AT_MOST, 180, 0));
        // A width of 400 gives a height of 225, which fits under 400, so the width sets the size.
        assertEquals(new Point(400, 225), measure(AT_MOST, 400, AT_MOST, 400, 0));
        // content 380x380 -> 380x213.75, then the padding of 10 on each side
        assertEquals(new Point(400, 234), measure(AT_MOST, 400, AT_MOST, 400, 10));

        // here the height limits: the width stays below its AT_MOST size
        Point reused = new Point();
        // Here 300 * 4 / 3 = 400 sets the width, and the Point passed in is filled and returned.
        assertSame(reused, MeasureUtils.measureDimensionWithAspectRatio(4, 3,
                makeMeasureSpec(600, AT_MOST), makeMeasureSpec(300, AT_MOST), reused));
        assertEquals(new Point(400, 300), reused);
    }
}
