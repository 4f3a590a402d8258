/*
 * Tip switcher item that hides its LED indicator and never intercepts touches, so taps reach its
 * child views instead of being captured by the item itself.
 */
package com.velsavan.bestdriver.v3.widget.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.widget.summary.TipSwitcherItemView;

public class ClickableTipSwitcherItemView extends TipSwitcherItemView {

  public ClickableTipSwitcherItemView(Context context) {
    this(context, null);
  }

  public ClickableTipSwitcherItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ClickableTipSwitcherItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The LED view must already exist when the superclass constructor returns; GONE also frees the
    // space it took in the layout.
    findViewById(R.id.switcher_item_led).setVisibility(View.GONE);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // never intercept, so touch events reach the child views
    return false;
  }

}
