/*
 * LinearLayout that inflates white_bubble into itself at construction, so that layout's views
 * become its children.
 */
package com.velsavan.bestdriver.v3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.velsavan.bestdriver.R;

public class WhiteBubble extends LinearLayout {
    public WhiteBubble(Context context) {
        this(context, null);
    }

    public WhiteBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhiteBubble(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is accepted for the usual constructor chain but is not passed on to
        // LinearLayout.
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.white_bubble, this);
    }
}
