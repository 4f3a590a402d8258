/*
 * Draws its bitmap as a marker at the progress position. When vertical, the marker is centred on
 * the fill line measured from the bottom; when horizontal, it is centred on the fill point from
 * the left and kept at 0 or more. It draws nothing at full progress, and its drawable must be a
 * BitmapDrawable.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FloatingImageView extends ImageView {

  private boolean vertical = true;
  protected Paint paint = new Paint();
  private float progress;

  public FloatingImageView(Context context) {
    this(context, null);
  }

  public FloatingImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FloatingImageView(Context context, AttributeSet attrs, int style) {
    super(context, attrs, style);

    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);

    progress = 0.01f; // minimal value
  }

  public void setVertical(boolean vertical) {
    this.vertical = vertical;
  }

  public void setProgress(float progress) {
    // Same range as CroppableView: capped at 1, with zero or negative values raised to 0.01.
    this.progress = progress > 1 ? 1 : progress;

    if (this.progress <= 0) {
      this.progress = .01f;
    }

    invalidate();
  }

  /**
   * Outside preview, super.onDraw is never called, so the ImageView scale type and image matrix
   * have no effect on the marker.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    // The layout preview draws the bitmap at the left edge, centred vertically.
    if (isInEditMode()) {
      canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
          | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

      canvas.drawBitmap(((BitmapDrawable) getDrawable()).getBitmap(), 0, getMeasuredHeight() / 2 - ((BitmapDrawable) getDrawable()).getBitmap().getHeight()/2,
          paint);

      canvas.restore();
      return;
    }

    // At full progress, including values capped from above 1, the marker is hidden.
    if (progress == 1) {
      return;
    }

    canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

    if (vertical) {
      // For example, height 300, progress 0.4 and a 40 px bitmap give top 180 - 20 = 160.
      float top = (1 - progress) * getMeasuredHeight() - ((BitmapDrawable) getDrawable()).getBitmap().getHeight()/2;
      // draw
      canvas.drawBitmap(((BitmapDrawable) getDrawable()).getBitmap(), 0, top, paint);
    } else {
      // For example, width 200, progress 0.01 and a 30 px bitmap give 2 - 15, which is clamped to
      // 0; the right side has no clamp.
      float left = Math.max(0, progress * getMeasuredWidth() - ((BitmapDrawable) getDrawable()).getBitmap().getWidth()/2);
      // draw
      canvas.drawBitmap(((BitmapDrawable) getDrawable()).getBitmap(), left, getMeasuredHeight() / 2 - ((BitmapDrawable) getDrawable()).getBitmap().getHeight()/2, paint);
    }

    canvas.restore();
  }

}
