/*
 * Shows the user's statistics web page. The URL comes from config, or from a string resource when
 * config gives none, with the storage user id appended, and a progress dialog covers loading until
 * a page finishes. The client sends tel: links to the dialer and keeps http and https pages in the
 * same view; other links are ignored.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

public class StatisticsScreen extends UpdatePromptActivity {

    private WebView statsView;
    private ProgressDialog loadingDialog;
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_screen);
        
    	((TextView) findViewById(R.id.top_bar_title)).setText(R.string.statistics_screen_title);
    	((Button) findViewById(R.id.toolbar_left_button)).setVisibility(View.INVISIBLE);
    	((Button) findViewById(R.id.toolbar_right_button)).setVisibility(View.INVISIBLE);
    	
    	statsView = (WebView) findViewById(R.id.about_view);
    	if (Build.VERSION.SDK_INT >= 11) {
    		// On API 11 and above the WebView is set to software rendering.
    		statsView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
    	statsView.setWebViewClient(new StatsWebViewClient());
    	
    	registerUpdateReceiver();
    }

    @Override
	protected void onDestroy() {
    	// Dismissing a dialog that is still showing keeps it from outliving the destroyed window.
    	// This relies on registerUpdateReceiver having created it in onCreate.
    	if (loadingDialog.isShowing()) {
    		loadingDialog.dismiss();
    	}
		super.onDestroy();
	}

	private void registerUpdateReceiver() {
    	// The dialog is created before loading starts, so onPageFinished and onDestroy always find
    	// it set.
    	loadingDialog = ProgressDialog.show(this, "Loading", "Please wait for a moment...");
    	statsView.getSettings().setJavaScriptEnabled(true);
    	statsView.setBackgroundColor(0);
    	statsView.setBackgroundResource(R.drawable.bg);
    	
    	String urlStats = SharedComponents.getConfigWrapper().getMyStatsUrl();
    	if (urlStats == null) {
    		urlStats = getResources().getString(R.string.default_url_stats);
    	}
    	// The user id is joined directly to the base, so the base must end where the id belongs; a
    	// base ending in "id=" with user id 42 becomes "...id=42".
    	urlStats += AppController.getInstance().getStore().getStorage().getUserId();
    	
    	statsView.loadUrl(urlStats);
    }
	
	private class StatsWebViewClient extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        if(url.startsWith("tel:")) { 
	             Intent intent = new Intent(Intent.ACTION_DIAL,  
	            		Uri.parse(url)); 
	             startActivity(intent);
	        } else if (url.startsWith("http:") ||                  
	             url.startsWith("https:")) {
	             view.loadUrl(url);                                  
	        }  
	        // Returning true means the WebView never navigates by itself; only the loadUrl above
	        // moves it.
	        return true;
	    }

		@Override
		public void onPageFinished(WebView view, String url) {
			// This runs for every finished page, but only the first one still finds the dialog
			// showing.
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		} 
	}

    
}
