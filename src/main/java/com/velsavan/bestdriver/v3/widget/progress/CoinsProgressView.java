/*
 * Coins variant of ProgressContainerView: it inflates the coins progress layout into itself and
 * binds the inherited badges and progress bar fields to that layout's views.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.velsavan.bestdriver.R;

public class CoinsProgressView extends ProgressContainerView {

    public CoinsProgressView(Context context) {
        this(context, null);
    }

    public CoinsProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoinsProgressView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // Inflation must come before the lookups, which fill fields declared in
        // ProgressContainerView.
        LayoutInflater.from(context).inflate(R.layout.coins_progress, this);
        badgesView = (ProgressBadgesView) findViewById(R.id.coins_progress_badges);
        progressBar = (AlternativeProgressBar) findViewById(R.id.coins_progress_bar);
    }

}
