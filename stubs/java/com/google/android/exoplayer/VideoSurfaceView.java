// Stand-in for the ExoPlayer 1.x media engine (not served by any registry): a SurfaceView that keeps the video's ratio.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {

  private float mVideoWidthHeightRatio;

  public VideoSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setVideoWidthHeightRatio(float widthHeightRatio) {
    if (mVideoWidthHeightRatio != widthHeightRatio) {
      mVideoWidthHeightRatio = widthHeightRatio;
      requestLayout();
    }
  }

  /** Shrinks the measured width or height so that it keeps the ratio. */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    if (mVideoWidthHeightRatio > 0 && width > 0 && height > 0) {
      if (width > height * mVideoWidthHeightRatio) {
        width = (int) (height * mVideoWidthHeightRatio);
      } else {
        height = (int) (width / mVideoWidthHeightRatio);
      }
      setMeasuredDimension(width, height);
    }
  }
}
