/*
 * Shows a live trip display with elapsed time, distance, speed and an animated road. Two flags
 * guarded by lock track its state: timerStarted for the waiting phase, in which only the clock
 * runs, and tripStarted once recording begins. unregisterUpdateReceiver sets tripStarted and asks
 * TripRecorderService to start reporting. Local broadcasts update_trip_data and t_sto_br lead to
 * TripHandler or closeOnTripEnd, which update the bottom bar or close the screen. The update
 * receiver lives only from onResume to onPause, while the stop receiver lasts from onCreate to
 * onDestroy.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvia.app.SessionState;
import com.pririvia.co.trip.TripRecorderService;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.widget.progress.RoadView;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

import java.util.Locale;

public class InTripScreen extends UpdatePromptActivity {

	Handler handler;
	RoadView roadView;

	/**
	 * Guards tripStarted and timerStarted across the lifecycle callbacks and message handling.
	 */
	final Object lock = new Object();
	Button stopButton;
	
    private BroadcastReceiver updateReceiver2;
    private BroadcastReceiver stopReceiver;
    
	boolean timerStarted;
	
    private ImageView carImage;
	
    private TextView timeView;
    private TextView distanceView;
    private TextView speedView;
    boolean tripStarted;
    
    float currentSpeed;
    
    private ProgressDialog progressDialog; 
    
    /**
     * Epoch milliseconds that the clock counts from; it is reset when recording begins.
     */
    private long startTime;
    
    private View bubbleView;
    private View driveView;
    private View safelyView;
    
    /**
     * Reschedules itself every 1000 ms, so once posted the clock ticks until onDestroy.
     */
    private Runnable timerRunnable = new Runnable() {
		
		@Override
		public void run() {
			updateTimeView();
			handler.postDelayed(timerRunnable, 1000);
		}
	};
 
		@Override
		protected void onCreate(Bundle savedInstanceState) { 
			super.onCreate(savedInstanceState);
			setContentView(R.layout.in_trip_screen);
			findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
			carImage = (ImageView) findViewById(R.id.in_trip_car);
			roadView = (RoadView) findViewById(R.id.in_trip_road);
			distanceView = (TextView) findViewById(R.id.bottom_bar_middle_item_text_big);
			((TextView) findViewById(R.id.bottom_bar_right_item_text_big)).setText("00:00:00");
			timeView = (TextView) findViewById(R.id.bottom_bar_right_item_text_big);
			speedView = (TextView) findViewById(R.id.bottom_bar_left_item_text_big);
			bubbleView = findViewById(R.id.in_trip_bubble);
			driveView = findViewById(R.id.in_trip_drive);
			safelyView = findViewById(R.id.in_trip_safely);
			
				// This is the same view as the toolbar_left_button hidden above, and it is set to
				// GONE, so Stop is wired up but never shown.
				stopButton = (Button) findViewById(R.id.toolbar_left_button);		
				stopButton.setVisibility(View.GONE);
				stopButton.setText("Stop");
				stopButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {					
						onBackPressed();
					}
				});
				
				handler = new TripHandler();			
				registerStopReceiver();
				// A positive t_st_t extra starts recording at once; otherwise the screen waits in
				// timer mode and broadcasts T_S_M.
				long startTimeExtra = getIntent().getLongExtra("t_st_t", -1);
				if(startTimeExtra > 0){
					unregisterUpdateReceiver();
					// Must follow unregisterUpdateReceiver, which resets the start time to now;
					// the extra's start time overrides that value.
					setStartTime(startTimeExtra);
					// The first tick comes one second later, and timerRunnable then keeps
					// reposting itself.
					handler.postDelayed(timerRunnable, 1000);
				} else {
					registerUpdateReceiver();
			        sendBroadcast(new Intent("com.pririvia.core.engine.T_S_M"));
				}
				((ImageView) findViewById(R.id.home_top_bar_logo)).setImageBitmap(SharedComponents.getConfigWrapper().loadLogoBitmap(this));
		}


		private void registerUpdateReceiver(){
			// The guard keeps repeated calls from posting a second timerRunnable, which would make
			// the clock tick twice per second.
			if(!timerStarted){
				timerStarted = true;
				setStartTime(System.currentTimeMillis());
				handler.postDelayed(timerRunnable, 1000);
			}
		}
		
		private void unregisterUpdateReceiver(){
			synchronized(lock){
				// The body runs once per activity; later calls, for example from onStart after a
				// restart, do nothing.
				if(!tripStarted){
					setStartTime(System.currentTimeMillis());
					roadView.start();
					currentSpeed = 0.0f;
					// onTripUpdate keeps showing data after this, because tripStarted is now true.
					timerStarted = false;
					tripStarted = true;
					bubbleView.setVisibility(View.GONE);
					driveView.setVisibility(View.VISIBLE);
					safelyView.setVisibility(View.VISIBLE);
					findViewById(R.id.in_trip_drive_wrapper).setBackgroundColor(0xFD555555);
					findViewById(R.id.in_trip_safely_wrapper).setBackgroundColor(0xFD555555);
					Intent intent = new Intent(this, TripRecorderService.class);
					intent.setAction("start_reporting_data");
					startService(intent);
				}
			}
		}
		
		/**
		 * Called both by stopReceiver and by TripHandler on t_sto_br. Stops the road animation,
		 * dismisses any dialog and finishes.
		 */
		final void closeOnTripEnd(){
			synchronized(lock){
				roadView.stop();
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				finish();
			}
		}
		
		
		private void setStartTime(long startTime){
			this.startTime = startTime;
		}
		
		private void showDistance(float distance){
			// Locale.US keeps a dot as the decimal mark; for example, 3.456 shows as "3.5 mi".
			String distanceText =  String.format(Locale.US, "%.1f", distance).concat(" mi");
			distanceView.setText(distanceText );
		}

		private void showSpeed(float speed){
			// Speed is cut off, not rounded, so 47.9 shows "47 mph", and any negative speed shows
			// "---".
			String actualSpeed = (int)speed + " mph";
			if(speed < 0.0f){
				actualSpeed = "---";
			}
			speedView.setText(actualSpeed);
		}
		
		final void updateTimeView(){
			timeView.setText(BitmapUtils.formatElapsed(System.currentTimeMillis() - startTime));
		}

		final void onTripUpdate(final float distance, final float speed){
			synchronized (lock) {
				// Updates that arrive before either phase has begun are dropped.
				if(!tripStarted && !timerStarted){
					return;
				} 					
			}
			showDistance(distance);
			showSpeed(speed);		
			updateTimeView();	
		}

		@Override
		public void onBackPressed() {
			synchronized (lock) {
				// Back does nothing once recording has started. Before that, it dismisses the
				// dialog, broadcasts u_m_s_s_d and leaves the screen.
				if (!tripStarted) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("u_m_s_s_d"));
					super.onBackPressed();
				}
			}					
		}

		@Override
		protected void onRestart() {
			super.onRestart();
			synchronized(lock){
				if(tripStarted){
					roadView.start();
				}		
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			// resume and pause match onResume and onPause, while roadView start and stop match
			// onRestart and onStop.
			roadView.resume();
			updateTimeView();
	        // A new receiver is built after each onPause sets the old one to null.
	        if(updateReceiver2 == null){
	        	// Hands trip updates over to the handler
	        	updateReceiver2 = new BroadcastReceiver() {
					
					@Override
					public void onReceive(Context context, Intent intent) {
						// Turns the broadcast into a Message with the action in obj and the extras
						// as data, so TripHandler handles it on the main thread where it was
						// created.
						Message message = handler.obtainMessage();
						message.obj = intent.getAction();
						message.setData(intent.getExtras());
						handler.sendMessage(message);
					}
				};
	        }
	        
	        LocalBroadcastManager.getInstance(this).registerReceiver((updateReceiver2), new IntentFilter("update_trip_data"));		
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			roadView.pause();
	        if(updateReceiver2 != null){
	        	LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver2);
	        	updateReceiver2 = null;
	        }		
		}
		
		@Override
		protected void onStart() {
			super.onStart();
			synchronized(lock){
				// If a session is already tracking when the screen becomes visible, recording
				// starts here instead of waiting.
				if(!tripStarted && SessionState.getInstance().isTracking()){
					unregisterUpdateReceiver();
				}	
			}
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			roadView.stop();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Removing the self-posting timer ends its loop, which would otherwise keep running
			// after the activity is gone.
			handler.removeCallbacks(timerRunnable);
			unregisterStopReceiver();
		}
		
	 private  class TripHandler extends Handler {
	    	@Override
	       public void handleMessage(android.os.Message msg) {    		
		    		if(msg.obj instanceof String){
		    			String action = (String)msg.obj;
			    		// Handles both actions, though only update_trip_data reaches it through
			    		// updateReceiver2; stopReceiver calls closeOnTripEnd directly.
			    		if(action.equals("update_trip_data")){
			        		// A missing distance or speed extra reads as 0.0.
			        		onTripUpdate(msg.getData().getFloat("b_k_distance"), msg.getData().getFloat("b_k_speed"));
			        	} else if(action.equals("t_sto_br")){
			        		closeOnTripEnd();
			        	}
		    		}

	       	};
	    	
	    };
		
		private void registerStopReceiver(){
			stopReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					closeOnTripEnd();
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("t_sto_br"));	
		}
		
		private void unregisterStopReceiver(){
			// The null check turns a second call into a no-op.
			if(stopReceiver != null){
				LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);	
				stopReceiver = null;
			}
		}
		
}
