/*
 * Empty transparent view whose measured width is a fixed fraction of the display width, computed
 * once at construction, while its height is the size offered by the parent's spec.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.velsavan.bestdriver.ResourceIds;

public class StubSizeProportionView extends View {

    private int proportionalWidth;

    public StubSizeProportionView(Context context) {
        this(context, null);
    }

    public StubSizeProportionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StubSizeProportionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.StubSizeProportionView, defStyle, 0);

            // Both factors default to 1 and multiply: a 720 px display with size 0.5 and width 0.5
            // gives 180 px, truncated by the cast.
            float widthProportion = a.getFloat(1, 1f);
            float sizeProportion = a.getFloat(0, 1f);
            a.recycle();

            // Read once here, so the stored width is not recomputed later, for example after the
            // display rotates.
            int width = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            this.proportionalWidth = (int)(width*sizeProportion*widthProportion);
        } else {
            // The one-argument constructor passes null attributes, so creating this view from code
            // always throws here.
            throw new IllegalArgumentException("missing image attributes");
        }

        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightValue = MeasureSpec.getSize(heightMeasureSpec);

        MeasureSpec.getSize(widthMeasureSpec);
        // The width spec is not used, so the measured width can exceed the space the parent
        // offers.
        int computedWidth = this.proportionalWidth;

        setMeasuredDimension(computedWidth, heightValue);
    }
}
