package com.velsavan.bestdriver.v3.a;

import android.os.AsyncTask;

import com.velsavan.bestdriver.v3.ui.BitmapUtils;

/**
 * Runs BitmapUtils.pingHost on the first given URL in the background and passes its result
 * to the listener on the UI thread.
 */
public class ConnectionCheckTask extends AsyncTask<String, Void, Boolean> {

	private ConnectionListener listener;
	
	public ConnectionCheckTask(ConnectionListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... urls) {
		String siteUrl = null;
		// With a null array, null is passed through as the URL.
		if(urls != null){
			siteUrl = urls[0];
		}

		return BitmapUtils.pingHost(siteUrl, 3000);
	}
	
	/**
	 * Nothing is reported when the listener is null.
	 */
	protected void deliverConnectionResult(Boolean b) {
		if(listener != null)
			listener.onResult(b);
	}
	
	protected void onPostExecute(Boolean result) {
		deliverConnectionResult(result);
	}
	
	public interface ConnectionListener {
		public abstract void onResult(boolean result);
	}

}
