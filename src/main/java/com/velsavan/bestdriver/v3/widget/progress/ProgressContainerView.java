/*
 * Frame container holding a badges view, a progress bar and one completion listener. All
 * constructors chain to the three-argument form, which does no setup of its own, so both view
 * fields are left null by construction.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProgressContainerView extends FrameLayout {
    protected ProgressBadgesView badgesView;
    protected AlternativeProgressBar progressBar;

    private OnProgressCompleteListener progressCompleteListener;
    public interface OnProgressCompleteListener {
    }

    /**
     * Replaces any earlier listener, and passing null clears it.
     */
    public void setOnProgresCompleteListener(OnProgressCompleteListener listener) {
        progressCompleteListener = listener;
    }

    public ProgressContainerView(Context context) {
        this(context, null);
    }

    public ProgressContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
}
