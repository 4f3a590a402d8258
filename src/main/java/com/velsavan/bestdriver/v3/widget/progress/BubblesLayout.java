/*
 * Relative layout that, once its children are inflated, attaches one completion listener to the
 * miles progress view and another to the coins progress view. Each listener is created with this
 * layout as its argument.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsavan.bestdriver.R;

public class BubblesLayout extends RelativeLayout {

  /**
   * Both listeners are created once, when the layout is constructed, and are reused whenever
   * inflation wires them.
   */
  private ProgressContainerView.OnProgressCompleteListener milesListener = new BubblesCompleteForwarderA(this);
  private ProgressContainerView.OnProgressCompleteListener coinsListener = new BubblesCompleteForwarderB(this);

  public BubblesLayout(Context context) {
    this(context, null);
  }

  public BubblesLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BubblesLayout(Context context, AttributeSet attrs, int style) {
    super(context, attrs, style);
  }

  @Override
  protected void onFinishInflate() {
    // Children exist only after inflation, so the wiring happens here rather than in the
    // constructor. Each id is optional, but a view found under it must be a ProgressContainerView
    // or the cast throws.
    super.onFinishInflate();

    // miles

    View v = findViewById(R.id.miles_progress);
    if (v != null) {
      ((ProgressContainerView) v).setOnProgresCompleteListener(milesListener);
    }

    v = findViewById(R.id.coins_progress);
    if (v != null) {
      ((ProgressContainerView) v).setOnProgresCompleteListener(coinsListener);
    }

  }

}
