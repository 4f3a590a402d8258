/*
 * Progress bar built from three stacked images in an inflated layout: an empty background, a full
 * image that CroppableView reveals in proportion to progress, and an optional hat marker that
 * FloatingImageView draws at the fill edge. The constructor reads the images and the orientation
 * from styled attributes and passes the orientation to both progress children. setProgress stores
 * the value, forwards it to the full image, and forwards it to the hat only when the hat is shown.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.ResourceIds;

public class AlternativeProgressBar extends RelativeLayout {

    private ImageView emptyImage;
    private CroppableView fullImage;
    private FloatingImageView hatImage;
    /**
     * Last value given to setProgress, not clamped here; the child views clamp their own copies to
     * the range 0.01 to 1.
     */
    protected float progress = 0;
    private boolean vertical = true;


    public AlternativeProgressBar(Context context) {
        this(context, null);
    }

    public AlternativeProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlternativeProgressBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        // Inflating first is required because the three lookups below read views from this layout.
        LayoutInflater.from(context).inflate(R.layout.alt_progress_bar, this);

        emptyImage = (ImageView) findViewById(R.id.alt_progress_empty);
        fullImage = (CroppableView) findViewById(R.id.alt_progress_full);
        hatImage = (FloatingImageView) findViewById(R.id.alt_hat);

        // Without attributes, as in code-only construction, no images are set and the bar stays
        // vertical.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    ResourceIds.StyleableIds.AlternativeProgressBar, style, 0);

            // Indices 0 to 3 are positions in the styleable array; a missing resource reads as -1.
            int emptyImageId = a.getResourceId(0, -1);
            int fullImageId = a.getResourceId(1, -1);
            int hatImageId = a.getResourceId(2, -1);

            // The empty and full images are mandatory, and the array is recycled before the throw
            // as well as on the normal path.
            if (emptyImageId <= 0 || fullImageId <= 0) {
                a.recycle();
                throw new IllegalArgumentException("missing image attributes");
            }

            emptyImage.setImageResource(emptyImageId);
            fullImage.setImageResource(fullImageId);

            // The hat is optional and becomes visible only when given, which is what setProgress
            // checks before moving it.
            if (hatImageId > 0) {
                hatImage.setImageResource(hatImageId);
                hatImage.setVisibility(View.VISIBLE);
            }

            vertical = a.getBoolean(3, true);
            a.recycle();
            fullImage.setVertical(vertical);
            hatImage.setVertical(vertical);

            // Horizontal bars replace the layout params so each image spans the width and wraps
            // its height; the hat gets its own params instance.
            if (!vertical) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                emptyImage.setLayoutParams(lp);
                fullImage.setLayoutParams(lp);
                hatImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        if (hatImage.getVisibility() == View.VISIBLE) {
            hatImage.setProgress(progress);
        }
        fullImage.setProgress(progress);
        // This redraws the container; each child also invalidates itself inside its own
        // setProgress.
        invalidate();
    }

    public float getCurrentProgress() {
        return progress;
    }

}
