/*
 * Horizontal LinearLayout that inflates a bubble with a percent label and slides it along by
 * setting the bubble's left padding. setPercent records the value and the text and marks the
 * position stale. The next onLayout computes the padding from the track of the first
 * AlternativeProgressBar child, then lays out the children.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsavan.bestdriver.R;

public class HorizontalBubbleLayout extends LinearLayout {

  private float percent = 0;
  private View bubble;
  private TextView dailyPercentText;
  private boolean positionValid = true;

  public HorizontalBubbleLayout(Context context) {
    this(context, null);
  }

  public HorizontalBubbleLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public HorizontalBubbleLayout(Context context, AttributeSet attrs, int style) {
    super(context, attrs);

    // The bubble is inflated without a parent and added in the constructor, so it is the first
    // child, ahead of any children inflated from XML.
    bubble = LayoutInflater.from(getContext()).inflate(R.layout.usage_bubble, null);
    dailyPercentText = (TextView) bubble.findViewById(R.id.percent_daily);

    addView(bubble, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Stores the value and text and marks the position stale; the padding is recomputed only when
   * onLayout next runs, because invalidate alone just requests a redraw.
   */
  public synchronized void setPercent(float value, String text) {
    this.percent = value;
    dailyPercentText.setText(text);

    positionValid = false;

    invalidate();
  }

  @Override
  protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
    if (!positionValid) {
      // translate to padding
      int cnt = getChildCount();
      int w = getMeasuredWidth();
      int custompadding = 0;

      // Uses the first AlternativeProgressBar child, whose width minus twice its left padding is
      // the track; with no such child, the whole width and no offset are used.
      for (int i = 0; i < cnt; i++) {
        View v = getChildAt(i);
        if (v instanceof AlternativeProgressBar) {
          custompadding = v.getPaddingLeft();
          w = v.getMeasuredWidth() - custompadding * 2;
          break;
        }
      }

      // Places the bubble so that 65% of its width sits left of the point. For example, padding
      // 10, bubble 100, track 300 and percent 0.5 give 10 - 65 + 150 = 95, which is then clamped
      // between 0 and the width left after the bubble.
      float position = custompadding - bubble.getMeasuredWidth() * 0.65f + (float) w * percent;
      position = Math.max(position, 0);

      position = Math.min(getMeasuredWidth() - bubble.getMeasuredWidth(), (int) position);

      // The bubble's left padding shifts its content, and it is set before super.onLayout
      // positions the children.
      bubble.setPadding((int) position, 0, 0, 0);

      // Later layout passes keep this padding until setPercent marks it stale again.
      positionValid = true;
    }
    super.onLayout(changed, l, t, r, b);
  }

}
