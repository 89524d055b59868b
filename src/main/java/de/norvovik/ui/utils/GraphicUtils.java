package de.norvovik.ui.utils;

/**
 * Scale factors that bring an aspect size to a target size; caller: MeasureUtils.
 */
public final class GraphicUtils {
    private GraphicUtils() {
    }

    /**
     * The largest scale at which the aspect size fits into width and height, e.g. 1920x1080 for
     * 16x9 gives 120.
     */
    public static float measureScale( int width, int height, int aspectWidth, int aspectHeight ) {
        return Math.min( (float) width / aspectWidth, (float) height / aspectHeight );
    }

    public static float measureScale( int size, int aspect ) {
        return (float) size / aspect;
    }

    /**
     * The smallest scale at which the aspect size covers both width and height.
     */
    public static float measureScaleOverscan( int width, int height, int aspectWidth, int aspectHeight ) {
        return Math.max( (float) width / aspectWidth, (float) height / aspectHeight );
    }
}
