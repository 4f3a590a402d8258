/*
 * A picker over a fixed list of options framed by two marker entries, "--select--" first and
 * "--other--" last. setValues builds the adapter from the given options, and getValue and
 * updateText read the item at the wheel's current index.
 */
package com.velsavan.bestdriver.v3.widget.picker;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.kankan.wheel.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class SelectPicker extends BasePicker {

	private class OptionAdapter extends CsvWheelAdapter {
		
		private List<String> options = new ArrayList<String>();
		
		private OptionAdapter(Context context, String[] optionValues) {
			super(context);
			
			// The marker sits at index 0, so disable, which resets the wheel to index 0, leaves
			// the picker cleared; values {"A","B"} give [--select--, A, B, --other--].
			options.add("--select--");
			
			if (optionValues != null && optionValues.length > 0) {
				for (String option : optionValues) {
					options.add(option);
				}
			}
			
			options.add("--other--");
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return options.get(index);
		}
		
		@Override
		public int getItemsCount() {
			return options.size();
		}
	}
	
	public SelectPicker(WheelView wheel, Button button, TextView label, Context context, String defaultText) {
		super(wheel, button, label, context, defaultText);
	}
	
	@Override
	public void setValues(String...values) {
		// An empty argument list keeps the current adapter.
		if (values.length > 0) {
			this.adapter = new OptionAdapter(context, values);
			this.wheel.setViewAdapter(adapter);
			this.wheel.invalidate();
		}
	}
	
	@Override
	protected void bindAdapter() {
		// With no options given, the wheel holds only the two marker entries.
		adapter = new OptionAdapter(context, null);
		wheel.setViewAdapter(adapter);
	}
	
	@Override
	public String[] getValue() {
		String[] result;
		
		if (adapter == null) {
			result = new String[] { "" };
		} else {
			String value = adapter.getItem(wheel.getCurrentItem());
			// Any item that contains "--", including both markers, reads as an empty string.
			result = new String[] { value.contains("--") ? "" : value };
		}
		
		return result;
	}
	
	@Override
	protected void updateText() {
		// The first marker restores the default text and reports onClear; any other item,
		// "--other--" included, is shown on the button and reported through onChange.
		if (adapter.getItem(wheel.getCurrentItem()).equals("--select--")) {
			button.setText(defaultText);
			
			if (callback != null) {
				callback.onClear();
			}
		} else {
			button.setText(adapter.getItem(wheel.getCurrentItem()));

			if (callback != null) {
				callback.onChange();
			}
		}
	}
}
