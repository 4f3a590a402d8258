/*
 * Inflates a trip history row layout into itself and fills it from a TripHistoryDataItem. The row
 * shows the driving style in upper case, bold when the item is new, then the description in lower
 * case, and passes the score and role on to the badge.
 */
package com.velsavan.bestdriver.v3.widget.history;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.model.TripHistoryDataItem;

import java.util.Locale;

public class TripHistoryItemView extends LinearLayout {
	
	private ScoreBadgeView scoreBadge;
	private TextView statusText;
	private TextView dataText;
	
	public TripHistoryItemView(Context context) {
		this(context, null);
	}
	
	public TripHistoryItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TripHistoryItemView(Context context, AttributeSet attrs, int style) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the root attaches the layout's children directly to it, so
		// the findViewById lookups below can find them.
		inflater.inflate(R.layout.trip_history_item, this);
		
		scoreBadge = (ScoreBadgeView) findViewById(R.id.score_badge);
		statusText = (TextView) findViewById(R.id.history_item_status_text);
		dataText = (TextView) findViewById(R.id.history_item_data_text);
	}
	
	public void bind(TripHistoryDataItem item) {
		String style = item.getDrivingStyle();
		
		// A missing driving style shows as an empty status instead of failing on toUpperCase.
		if (style == null) {
			style = "";
		}
		
		// Locale.US keeps the case conversion the same whatever the device locale is.
		statusText.setText(style.toUpperCase(Locale.US));
		
		if (item.isNew()) {
			statusText.setTypeface(null, Typeface.BOLD);
		} else {
			statusText.setTypeface(null, Typeface.NORMAL);
		}
		
		dataText.setText(item.getDescription().toLowerCase(Locale.US));
		scoreBadge.setScore(item.getScore(), item.getRole());
	}
}
