package de.norvovik.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.norvovik.ui.utils.MeasureUtils;

/**
 * An ImageView that measures itself to its image's aspect ratio within the given constraints.
 * Without an image (or one without intrinsic size) it measures as a plain ImageView.
 */
public class ScaleFitImageView extends ImageView {
    private final Point aDimension = new Point();

    public ScaleFitImageView( Context context ) {
        super( context );
    }

    public ScaleFitImageView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        final Drawable drawable = getDrawable();
        if ( drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 ) {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            return;
        }

        MeasureUtils.measureDimensionWithAspectRatio( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(),
                widthMeasureSpec, heightMeasureSpec, aDimension );
        setMeasuredDimension( aDimension.x, aDimension.y );
    }
}
