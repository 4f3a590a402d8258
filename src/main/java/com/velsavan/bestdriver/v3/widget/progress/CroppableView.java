/*
 * Shows only a fraction of its image, set by setProgress, by clipping the canvas before the normal
 * ImageView drawing. The visible band grows from the bottom up when vertical and from the left
 * when horizontal.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CroppableView extends ImageView {

    private boolean vertical = true;
    protected Paint paint = new Paint();
    private float progress;

    public CroppableView(Context context) {
        this(context, null);
    }

    public CroppableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CroppableView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // Progress never reaches 0, so a sliver always shows, and setProgress keeps the same
        // floor.
        progress = 0.01f; // minimal value
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public void setProgress(float progress) {
        // Values over 1 are capped at 1, and zero or negative values become 0.01.
        this.progress = progress > 1 ? 1 : progress;

        if (this.progress <= 0) {
            this.progress = 0.01f;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is saved before the preview branch so both paths restore the clip.
        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        // Layout previews show the whole image without cropping.
        if (isInEditMode()) {
            super.onDraw(canvas);
            canvas.restore();
            return;
        }

        // Vertical example: height 200 and progress 0.25 clip from y 150, which shows the bottom
        // 50 px.
        if (vertical) {
            canvas.clipRect(0, (1 - progress) * getMeasuredHeight(), getWidth(),
                    getMeasuredHeight());
        } else {
            canvas.clipRect(0, 0, progress * getMeasuredWidth(), getMeasuredHeight());
        }

        super.onDraw(canvas);

        canvas.restore();
    }

}
