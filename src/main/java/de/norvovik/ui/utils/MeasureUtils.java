/*
 * Converts Android MeasureSpec constraints into pixel sizes for custom views. getMeasuredSize
 * resolves a single axis against a desired size. The two aspect-ratio methods fill a Point with a
 * width and height that fit an aspect box, plus container padding, into both specs. They share one
 * flow: decode both specs, handle the fully exact and fully unspecified cases directly, and
 * otherwise get a scale from GraphicUtils for the padding-reduced space and apply it to each axis.
 * The caller's Point is filled and returned, or a new one is made when null is passed.
 */
package de.norvovik.ui.utils;

import android.graphics.Point;
import android.view.View.MeasureSpec;

public final class MeasureUtils {
	private MeasureUtils() {
	}

	/**
	 * UNSPECIFIED keeps the desired size. For example, desired 300 gives 200 with AT_MOST 200, 200
	 * with EXACTLY 200, and 300 with UNSPECIFIED.
	 */
	public static int getMeasuredSize(final int desired, final int measureSpec) {
		int result = desired;
		switch (MeasureSpec.getMode(measureSpec)) {
			case MeasureSpec.EXACTLY:
				result = MeasureSpec.getSize(measureSpec);
				break;
			case MeasureSpec.AT_MOST:
				result = Math.min(desired, MeasureSpec.getSize(measureSpec));
				break;
		}

		return result;
	}

	public static Point measureDimensionWithAspectRatio(final int aspectWidth, final int aspectHeight,
	                                                    final int widthMeasureSpec, final int heightMeasureSpec,
	                                                    Point dimension) {
		// Delegates with all four paddings set to zero, so only the aspect box is fitted into the
		// specs.
		return measureDimensionWithAspectRatio(aspectWidth, aspectHeight, 0, 0, 0, 0, widthMeasureSpec, heightMeasureSpec, dimension);
	}

	public static Point measureDimensionWithAspectRatio(final int aspectWidth, final int aspectHeight,
	                                                    final int containerPaddingLeft, final int containerPaddingTop, final int containerPaddingRight, final int containerPaddingBottom,
	                                                    final int widthMeasureSpec, final int heightMeasureSpec,
	                                                    Point dimension) {
		// obtain constraints specified for width and height dimensions
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// destination point to receive calculated result if not provided
		if ( dimension==null )
			dimension = new Point();

		// check if constraints strictly define dimension
		if ( widthSpecMode==MeasureSpec.EXACTLY && heightSpecMode==MeasureSpec.EXACTLY ) {
			// Both axes are fixed by the parent, so the aspect ratio is not applied and padding is
			// ignored.
			dimension.x = widthSpecSize;
			dimension.y = heightSpecSize;
		}
		// determine how to apply aspect ratio
		else if ( widthSpecMode==MeasureSpec.UNSPECIFIED && heightSpecMode==MeasureSpec.UNSPECIFIED )
		{
			// With no constraint at all, the aspect values act as the natural content size. For
			// example, aspect 160x90 with padding 8 on each side gives 176x106.
			dimension.x =  aspectWidth + containerPaddingLeft + containerPaddingRight;
			dimension.y = aspectHeight + containerPaddingTop + containerPaddingBottom;
		}
		else {
			// apply aspect ratio within the given constraints
			final float scale;
			// Padding is subtracted from each spec size so the scale refers to the content area.
			// An unconstrained width is passed as Integer.MAX_VALUE, and an unconstrained height
			// uses the width-only overload.
			if ( widthSpecMode==MeasureSpec.UNSPECIFIED )
				scale = GraphicUtils.measureScale(Integer.MAX_VALUE, heightSpecSize-containerPaddingTop-containerPaddingBottom, aspectWidth, aspectHeight);
			else if ( heightSpecMode==MeasureSpec.UNSPECIFIED )
				scale = GraphicUtils.measureScale(widthSpecSize-containerPaddingLeft-containerPaddingRight, aspectWidth);
			else scale = GraphicUtils.measureScale(widthSpecSize-containerPaddingLeft-containerPaddingRight, heightSpecSize-containerPaddingTop-containerPaddingBottom, aspectWidth, aspectHeight);

			// Each axis is resolved on its own: EXACTLY keeps the spec size, AT_MOST caps the
			// scaled size plus padding at the spec size, and UNSPECIFIED uses it unchanged. For
			// example, aspect 160x90 with zero padding and scale 2 gives 320x180; with width
			// AT_MOST 300 the width becomes 300 while the height stays 180, so the cap can break
			// the ratio.
			if ( widthSpecMode==MeasureSpec.EXACTLY ) dimension.x = widthSpecSize;
			else if ( widthSpecMode==MeasureSpec.AT_MOST ) dimension.x = Math.min(widthSpecSize, Math.round(aspectWidth * scale) + containerPaddingLeft + containerPaddingRight);
			else dimension.x = Math.round(aspectWidth * scale) + containerPaddingLeft + containerPaddingRight;

			if ( heightSpecMode==MeasureSpec.EXACTLY ) dimension.y = heightSpecSize;
			else if ( heightSpecMode==MeasureSpec.AT_MOST ) dimension.y = Math.min(heightSpecSize, Math.round(aspectHeight * scale) + containerPaddingTop + containerPaddingBottom);
			else dimension.y = Math.round(aspectHeight * scale) + containerPaddingTop + containerPaddingBottom;
		}

		return dimension;
	}

	/**
	 * Follows the same flow as measureDimensionWithAspectRatio, but uses
	 * GraphicUtils.measureScaleOverscan whenever the height is constrained. The width-only case
	 * still uses measureScale.
	 */
	public static Point measureDimensionWithAspectRatioOverscan(final int aspectWidth, final int aspectHeight,
	                                                            final int containerPaddingLeft, final int containerPaddingTop, final int containerPaddingRight, final int containerPaddingBottom,
	                                                            final int widthMeasureSpec, final int heightMeasureSpec,
	                                                            Point dimension) {
		// obtain constraints specified for width and height dimensions
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// destination point to receive calculated result if not provided
		if ( dimension==null )
			dimension = new Point();

		// check if constraints strictly define dimension
		if ( widthSpecMode==MeasureSpec.EXACTLY && heightSpecMode==MeasureSpec.EXACTLY ) {
			dimension.x = widthSpecSize;
			dimension.y = heightSpecSize;
		}
		// determine how to apply aspect ratio
		else if ( widthSpecMode==MeasureSpec.UNSPECIFIED && heightSpecMode==MeasureSpec.UNSPECIFIED )
		{
			dimension.x =  aspectWidth + containerPaddingLeft + containerPaddingRight;
			dimension.y = aspectHeight + containerPaddingTop + containerPaddingBottom;
		}
		else {
			final float scale;
			if ( widthSpecMode==MeasureSpec.UNSPECIFIED )
				scale = GraphicUtils.measureScaleOverscan(Integer.MAX_VALUE, heightSpecSize-containerPaddingTop-containerPaddingBottom, aspectWidth, aspectHeight);
			else if ( heightSpecMode==MeasureSpec.UNSPECIFIED )
				scale = GraphicUtils.measureScale(widthSpecSize-containerPaddingLeft-containerPaddingRight, aspectWidth);
			else scale = GraphicUtils.measureScaleOverscan(widthSpecSize-containerPaddingLeft-containerPaddingRight, heightSpecSize-containerPaddingTop-containerPaddingBottom, aspectWidth, aspectHeight);

			// Both axes are first computed from the scale, then overridden below where the spec
			// requires it.
			dimension.x = Math.round(aspectWidth * scale) + containerPaddingLeft + containerPaddingRight;
			dimension.y = Math.round(aspectHeight * scale) + containerPaddingTop + containerPaddingBottom;

			// An EXACTLY spec always wins, and an AT_MOST spec clamps only when the scaled size
			// exceeds it, which matches taking the minimum.
			if ( widthSpecMode==MeasureSpec.EXACTLY || (widthSpecMode==MeasureSpec.AT_MOST && dimension.x>widthSpecSize) ) dimension.x = widthSpecSize;
			if ( heightSpecMode==MeasureSpec.EXACTLY || (heightSpecMode==MeasureSpec.AT_MOST && dimension.y>heightSpecSize) ) dimension.y = heightSpecSize;
		}

		return dimension;
	}
}
