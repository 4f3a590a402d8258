/*
 * A button, a label and a wheel together form one picker. The button shows the current choice,
 * show, enable and disable open or hide the wheel, and listeners on the wheel call updateText once
 * a change or a scroll settles. Subclasses supply the adapter, the value and the text. Items can
 * come from a bundled list through FetchListTask or from a remote JSON map through FetchMapTask,
 * and both deliver their results on the UI thread. The scrolling flag is shared with the listener
 * classes.
 */
package com.velsavan.bestdriver.v3.widget.picker;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririvia.io.network.NetworkUtils;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.a.FriendsScoresRequestTask;
import com.kankan.wheel.widget.OnWheelChangedListener;
import com.kankan.wheel.widget.OnWheelClickedListener;
import com.kankan.wheel.widget.OnWheelScrollListener;
import com.kankan.wheel.widget.WheelView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BasePicker {

	protected PickerCallback callback;
	protected WheelView wheel;
	protected Button button;
	protected String defaultText;
	protected TextView label;
	protected Context context;
	protected List<String[]> items;
	/**
	 * WheelScrollListener sets this while the wheel is moving, and WheelChangeListener skips text
	 * updates while it is true, so the button text changes once, when scrolling finishes.
	 */
	protected boolean scrolling;
	protected CsvWheelAdapter adapter;
	
	/**
	 * These listeners are built in field initialisers, which run before the constructor body, so
	 * they exist by the time the constructor registers them.
	 */
	protected OnWheelClickedListener itemChangeListener = new ItemChangeListener(this);
	
	//wheel change listener, updates text value
	protected OnWheelChangedListener changeListener = new WheelChangeListener(this);
	
	//scroll listener, updates text value
	protected OnWheelScrollListener scrollListener = new WheelScrollListener(this);
	
	public BasePicker(WheelView wheel, Button button, TextView label, Context context, String defaultText) {
		this.wheel = wheel;
		this.button = button;
		this.label = label;
		this.context = context;
		this.defaultText = defaultText;

		//initialize views
		button.setText(defaultText);
		wheel.addScrollingListener(scrollListener);
		wheel.addChangingListener(changeListener);
		wheel.addClickingListener(itemChangeListener);
	}

	/**
	 * Does nothing here; subclasses that take fixed options override it.
	 */
	public void setValues(String...values) {
		
	}
	
	/**
	 * FetchListTask calls this on the UI thread, and the subclass's bindAdapter decides how the
	 * items reach the wheel.
	 */
	protected void setItems(List<String[]> items) {
		this.items = items;
		bindAdapter();
	}
	
	/**
	 * Hook that receives the fetched map; the base version ignores it.
	 */
	protected void onMapLoaded(HashMap<String, ArrayList<String>> results) {
		
	}
	
	protected void fetchList(String arrayName) {
		new FetchListTask().execute(arrayName);
	}

	protected void fetchMap(String url, String key) {
		new FetchMapTask().execute(url, key);
	}
	
	/**
	 * Returns the wheel to its first item without animation and hides it, greys the label and
	 * restores the default button text.
	 */
	public void disable() {
		wheel.setCurrentItem(0, false);
		label.setTextColor(context.getResources().getColor(R.color.checkbox_inactive_color));
		button.setText(defaultText);
		button.setEnabled(false);
		button.setClickable(false);
		wheel.invalidate();
		button.setSelected(false);
		wheel.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the wheel; updateText runs here, so subclass callbacks may fire.
	 */
	public void show() {
		label.setTextColor(context.getResources().getColor(R.color.checkbox_inactive_color));
		button.setSelected(true);
		wheel.setVisibility(View.VISIBLE);
		updateText();
	}
	
	public void enable() {
		updateText();

		button.setEnabled(true);
		button.setClickable(true);
		button.setSelected(false);
		label.setTextColor(context.getResources().getColor(R.color.checkbox_active_color));
		wheel.setVisibility(View.GONE);
	}
	
	public void setCallback(PickerCallback callback) {
		this.callback = callback;
	}
	
	protected abstract void bindAdapter();
	
	public abstract String[] getValue();
	protected abstract void updateText();
	
	/**
	 * Loads a CSV-backed list off the UI thread, where params[0] names the array passed to
	 * CsvWheelAdapter.loadCsv, and hands the result to setItems in onPostExecute.
	 */
	protected class FetchListTask extends AsyncTask<String, Void, List<String[]>> {
		
		@Override
		protected List<String[]> doInBackground(String... params) {
			return query(params);
		}
		
		@Override
		protected void onPostExecute(List<String[]> result) {
			deliver(result);
		}
		
		protected List<String[]> query(String...params) {
			return CsvWheelAdapter.loadCsv(context, params[0]);
		}
		
		protected void deliver(List<String[]> result) {
			setItems(result);
		}
	}
	
	protected class FetchMapTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Filled on the background thread and read in onPostExecute; it stays empty when there is
		 * no network or the request fails.
		 */
		private HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();
		
		@Override
		protected Void doInBackground(String... params) {
			return fetch(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			deliver(result);
		}
		
		protected Void fetch(String...params) {
			if (NetworkUtils.isNetworkAvailable(context)) {
				HttpClient client = new DefaultHttpClient();
				try {
					// The URL is the configured cars database base, then the URL-encoded first
					// parameter, then the second parameter as given, joined by slashes.
					String serviceUrl = SharedComponents.getConfigWrapper().getCarsDbUrl() + "/" 
								+ URLEncoder.encode(params[0], "utf-8") + "/" + params[1];
					HttpGet request = new HttpGet(serviceUrl);
					BasicHttpParams timeoutParams = new BasicHttpParams();
					// Two-second limits apply both to connecting and to waiting for data.
					HttpConnectionParams.setConnectionTimeout(timeoutParams, 2000);
					HttpConnectionParams.setSoTimeout(timeoutParams, 2000);
					
					request.setParams(timeoutParams);
					HttpResponse serviceResponse = client.execute(request);
					HttpEntity entity = serviceResponse.getEntity();

					if (entity != null) {
						parseJson(FriendsScoresRequestTask.readEntity(entity));
					}
					
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (JSONException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// This runs on every path, so the connection manager is shut down even after
					// an exception.
					client.getConnectionManager().shutdown();
				}
			}
			
			// Results reach the UI through the results field, not through this return value.
			return null;
		}
		
		/**
		 * Expects a JSON object whose values are all arrays; each key becomes a map entry holding
		 * its array's items as strings, so {"a":["x","y"]} gives a -> [x, y]. A JSONException
		 * stops the parsing and leaves any keys already read in the map.
		 */
		private void parseJson(String jsonString) throws JSONException {
			if (jsonString != null) {
				
				JSONTokener tokener = new JSONTokener(jsonString);
				JSONObject json = new JSONObject(tokener);
				JSONArray keys = json.names();
				
				for (int i = 0; i < keys.length(); i++) {
					String key = keys.getString(i);
					JSONArray values = json.getJSONArray(key);
					int c = values.length();
					ArrayList<String> list = new ArrayList<String>();
					
					for (int j = 0; j < c; j++) {
						list.add(values.getString(j));
					}
					
					results.put(key, list);
				}
			}
		}
		
		protected void deliver(Void result) {
			onMapLoaded(results);
		}
	}
	
	public interface PickerCallback {
		void onSelect();
		void onChange();
		void onClear();
	}
}
