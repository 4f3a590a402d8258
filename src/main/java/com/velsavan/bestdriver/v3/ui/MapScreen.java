/*
 * Shows one stored trip on a map. The intent supplies the summary text and a trip id, and onStart
 * obtains the map and starts a background task. That task loads the trip, picks the start and end
 * points and groups consecutive location pairs into speed-colored polylines while collecting
 * camera bounds. On the main thread the polylines are drawn, the camera fitted and the end marker
 * placed. Then the connecting path from the previous trip's end is drawn from stored points or
 * requested from a DirectionsTask, whose callback stores it and draws the start marker; a Handler
 * brings worker-side requests back to the main thread.
 */
package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.DirectionsTask;
import com.pririvia.v3.model.DrvLocation;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.PinIconFactory;
import com.velsavan.bestdriver.v3.model.TripData;
import com.velsavan.bestdriver.v3.widget.map.SpeedingInfoPopup;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapScreen extends UpdatePromptActivity implements View.OnClickListener, DirectionsTask.DirectionsCallback{
    public final static String className = MapScreen.class.getCanonicalName();
	
	private GoogleMap map;
	private Handler handler;
	
	private LatLng startLocation;
	private LatLng endLocation;
	
	/**
	 * Set only in showRoute, from the bounds the background task built.
	 */
	private LatLngBounds bounds;
	/**
	 * Filled by unregisterUpdateReceiver on the worker thread; each adjacent pair becomes one
	 * colored piece of route.
	 */
	private ArrayList<DrvLocation> locations;
	/**
	 * Read in parallel with locations: buildRouteBounds reads speeds[i + 1] for every pair, so it
	 * needs at least as many entries as locations.
	 */
	private double[] speeds;
	
	private TripData trip;
	/**
	 * Dash length in meters for drawSegment; fetchCompensation and onResult set it before each
	 * drawPath call.
	 */
	private double segmentLength;
	
	private ImageButton infoBtn;
	/**
	 * Built on the worker thread by buildRouteBounds and read on the main thread by onRouteReady.
	 */
	private ArrayList<PolylineOptions> routePolylines;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_screen);
        
        registerUpdateReceiver();
    }
    
    private void registerUpdateReceiver() {
    	// The handler is created first because onTripMissing and the background task post to it,
    	// and creating it here ties it to the main looper.
    	handler = new MapHandler();
    	
    	String startStr = getIntent().getStringExtra("extra_formatted_start");
    	String durationStr = getIntent().getStringExtra("extra_formatted_duration");
    	String distanceStr = getIntent().getStringExtra("extra_distance");
    	
    	((TextView) findViewById(R.id.bottom_bar_left_item_text_big)).setText(startStr);
    	showTripSummary(durationStr, distanceStr);
    	
    	infoBtn = (ImageButton) findViewById(R.id.map_info_button);
    	infoBtn.setOnClickListener(this);
    	
    	((TextView) findViewById(R.id.top_bar_title)).setText(R.string.map_screen_title);
    	findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
    	findViewById(R.id.toolbar_right_button).setVisibility(View.INVISIBLE);
    }

    private void showTripSummary(String durationStr, String distanceStr) {
    	((TextView) findViewById(R.id.bottom_bar_middle_item_text_big)).setText(distanceStr);
    	((TextView) findViewById(R.id.bottom_bar_right_item_text_big)).setText(durationStr);        	
    }

    @Override
	protected void onStart() {
		super.onStart();
        
        setUpMapIfNeeded();
	}

	private void unregisterUpdateReceiver() {
		// A missing extra yields -1, so any negative id is treated as no trip. This runs on the
		// worker thread, called from doInBackground.
		long tripId = getIntent().getLongExtra("extra_trip_time", -1);
		if (tripId < 0) {
			onTripMissing();
			return;
		}
		
		trip = ((AppStorage)AppController.getInstance().getStore().getStorage())
				.getTripData(tripId);
		if (trip == null) {
			onTripMissing();
		} else {
			locations = trip.getLocations();
			if (locations != null && locations.size() > 0) {
				// If the directions lookup already ran and kept no path, the route starts at the
				// detection point. Otherwise it starts at the previous trip's end, where the
				// connecting path begins. With an empty location list all three fields stay unset,
				// and buildRouteBounds later returns null.
				if (trip.isCompensationFetched() && trip.getCompensation() == null) { 
					startLocation = trip.getTripDetectionLocation().toLatLng();	
				} else {
					startLocation = trip.getPrevTripEndLocation().toLatLng();
				}
				endLocation = trip.getEndLocation().toLatLng();
				speeds = trip.getSpeeds();
			}
		}
	}
	
	private void setUpMapIfNeeded() {
		// The map is fetched only once, so a repeated onStart neither moves the camera nor reloads
		// the route.
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment)).
					getMap();
			// Initial default position until data is loaded
			focusStart();
			
			// The route is loaded only when no polylines exist yet, so coming back to the screen
			// does not start a second loader.
			if (this.routePolylines == null || this.routePolylines.size() == 0) {
				loadRoute();
			}
		}
    }
	
    private void focusStart() {
		if (map != null) {
			// Before the trip loads there is no start point, so the camera goes to 0,0 at zoom 10.
			// The worker's later focus message moves it to the real start.
			if (startLocation == null) {
				startLocation = new LatLng(0.0, 0.0);
			}
			
			CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(startLocation, 10.0f);
			map.moveCamera(camera);
		}
	}

	private void drawStartMarker() {
    	addMarker(map, startLocation, -100, "Start", "");
    }

    private void drawEndMarker() {
    	// When the connecting path is already known, no directions callback will arrive to place
    	// the start pin, so it is drawn here.
    	if (trip.isCompensationFetched()) {
    		drawStartMarker();
    	}
    	
    	addMarker(map, endLocation, -101, "End", "");
    }

    public void addMarker (GoogleMap map, LatLng ll, int pin_id, String title, String snippet) {
    	PinIconFactory.PinIcon pinIcon = PinIconFactory.createPin(pin_id);
    	 MarkerOptions options = new MarkerOptions().
    		  		position(ll).icon(pinIcon.toDescriptor());
    	// Empty titles or snippets are left off the marker, so the "" snippets passed by the draw
    	// methods add nothing.
    	if (title != null && title.length() > 0) {
    		options =  options.title(title);
    	}
    	if (snippet != null && snippet.length() > 0) {
    		options =  options.snippet(snippet);
    	}
    	
    	map.addMarker(options);
    }
    
    private void loadRoute() {
		new RouteLoader().execute(new Void[] {null, null});
	}

    private void onTripMissing() {
    	handler.post(new MapTripFallback(this));
    }

	private class RouteLoader extends AsyncTask<Void, Void, LatLngBounds> {
		@Override
		protected LatLngBounds doInBackground(Void... arg0) {
			unregisterUpdateReceiver();
			// The focus request goes through the handler because focusStart touches the map, which
			// must happen on the main thread. It is sent after the trip loads, so it sees the real
			// start point.
			Message msg = handler.obtainMessage();
			msg.arg1 = MapHandler.msg_arg_focus_start;
			msg.sendToTarget();
			return loadTripAndBuildRoute(arg0);
		}

		private LatLngBounds loadTripAndBuildRoute(Void... arg0) {
			return buildRouteBounds();
		}

		@Override
		protected void onPostExecute(LatLngBounds bounds) {
			onRouteReady(bounds);
		}

		private LatLngBounds buildRouteBounds() {
			LatLngBounds bounds = null;
			PolylineOptions polyline = null;
	        int polyline_color = 0;
	        int new_color = 0;
	        // Fewer than 10 locations yields null bounds, which showRoute turns into the
	        // unavailable dialog.
	        if (locations != null && locations.size() >= 10) {
	        	routePolylines = new ArrayList<PolylineOptions>();
		        LatLngBounds.Builder builder = new LatLngBounds.Builder();
		        for(int i = 0; i < locations.size() - 1; i ++) {
		        	// A new polyline starts whenever the pair's color differs from the current
		        	// one; polyline_color starts at 0, meaning no polyline yet. With a limit of 30
		        	// and speeds 10, 12, 40, 50, the pairs are low, medium and high, giving three
		        	// polylines.
		        	new_color = speedColor(speeds[i], speeds[i + 1]);
		        	// decide the polyline color
		        	if (new_color != polyline_color) {
		        		if (polyline != null) {
		        			routePolylines.add(polyline);
		        		}
		        		
		        		polyline = new PolylineOptions();
		        		polyline.color(new_color);
		        		polyline.width(7.0f);
			        	polyline.geodesic(true);
		        		
		        		polyline_color = new_color;
		        	}
		        	LatLng coord = locations.get(i).toLatLng();
		        	builder.include(coord);
		        	// Both ends of every pair are added, so a point shared by neighbouring pairs
		        	// in the same polyline is listed twice.
		        	polyline.add(coord);
		        	polyline.add(locations.get(i + 1).toLatLng());
		        	builder.include(locations.get(i + 1).toLatLng());
		        }
		        
		        // Points of the connecting path are included so that the camera also fits that
		        // path.
		        if (trip.getCompensation() != null) {
		        	for (LatLng ll : trip.getCompensation()) {
		        		builder.include(ll);
		        	}
		        }
		        
		        // add last
		        if (polyline != null) {
		        	routePolylines.add(polyline);
		        }
		        
		        if (locations.size() == 1) {
		        	builder.include(locations.get(0).toLatLng());
		        }
		        
		        bounds = builder.build();
	        }
	        
	        
	        return bounds;
		}
		
		protected void onRouteReady(LatLngBounds rteBounds) {
			// Runs on the main thread. When the trip is null the fallback has already been posted,
			// so nothing is drawn.
			if (trip == null) {
				return;
			}
			showRoute(rteBounds, routePolylines);
		}
	}
    
	
    final void showMapUnavailable() {  
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("map is not available.")
    		   .setNeutralButton("OK", new DismissListener(MapScreen.this));

    	AlertDialog alert = builder.create();
    	alert.show();  
    }

	private void showRoute(LatLngBounds bounds_, List<PolylineOptions> polylines) {
		// A missing map, a null bounds (too few points) or no polylines shows the unavailable
		// dialog instead of drawing.
		if (map == null || polylines == null || bounds_ == null) {
	        showMapUnavailable();
		} else {
	        this.bounds = bounds_;
	    	
	        for(PolylineOptions epl: polylines) {
	        	map.addPolyline(epl);
	        }
	        
	    	// The returned point gives the map width and height in pixels, and the bounds are
	    	// fitted inside them with 150 px padding.
	    	Point size = BitmapUtils.getScreenSize(this);
	    	
	    	CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(this.bounds, size.x, size.y, 150);
	    	map.animateCamera(camera);
			
	    	// The end marker comes before fetchCompensation because the start marker depends on
	    	// the start point that the directions result may change.
	    	drawEndMarker();
	    	fetchCompensation();
		}
		
	}
	    
	    private void drawPath(final List<LatLng> trace, int color) {
	    	// A null or empty path draws nothing; otherwise each consecutive pair is drawn as one
	    	// dashed segment.
	    	if (trace == null || trace.size() == 0) {
	    		return;
	    	}
	    	
	    	LatLng prev = null;
			for (LatLng coord : trace) {
				if (prev != null) {
					drawSegment(prev, coord, color, segmentLength);
				}
				prev = coord;
			}
		}

	    private double computeSplitDistance(final List<LatLng> trace) {
	    	// About 150 dashes span the path, with a floor of 8. A distance of 3000 gives 20,
	    	// while 900 gives 6, which is raised to 8.
	    	return trace == null || trace.size() == 0 ? 0.0 : Math.max(trip.getCompensationDistance() / 150.0f, 8.0f);
		}
	    
		// Long segments are drawn as a dashed line of pieces about segLength long
		public void drawSegment(LatLng _start, LatLng _end, int color, double segLength) {
			double ll = (_end.latitude - _start.latitude);
			double ln = (_end.longitude - _start.longitude);
			LatLng start = _start;
	    				
			// Short segments are drawn solid. Longer ones are split into count equal steps in
			// degrees, and only the first 80% of each step is drawn, leaving a gap. For example,
			// 100 m at 20 m gives 5 steps of about 16 m line and 4 m gap.
			double dist = DeviceUtils.distanceMeters(_start, _end);
			if (dist < segLength) {
				map.addPolyline(new PolylineOptions().
						add(_start).
						add(_end).
						color(color).
						width(7.0f));
			} else {
				int count = (int) (dist / segLength);
				double llSize = ll / count;
				double lnSize = ln / count;
				
				for (int i = 0; i < count ; i ++) {
					LatLng end = new LatLng(start.latitude + llSize, start.longitude + lnSize);
					map.addPolyline(new PolylineOptions().
							add(start).
							add(new LatLng(start.latitude + llSize * 0.8, start.longitude + lnSize * 0.8)).
							color(color).
							width(7.0f));
					start = end;
				}
			}
		}
		
		
		private void fetchCompensation() {
			if (trip == null) {
				return;
			}
			
			if (!trip.isCompensationFetched()) {
				// The path is requested from the previous trip's end to the detection point; this
				// activity receives the result in onResult.
				new DirectionsTask(trip.getPrevTripEndLocation().toLatLng(), 
						trip.getTripDetectionLocation().toLatLng(), 100, this).
										execute(new Void[] {null, null});
			} else {
				this.segmentLength = computeSplitDistance(trip.getCompensation());
				drawPath(trip.getCompensation(), getResources().getColor(R.color.medium_speed));
			}
		}

		@Override
		public void onResult(DirectionsTask.DirectionsResult result) {
			// A missing result leaves the fetched flag unset and saves nothing, so a later open
			// asks again, and the start falls back to the detection point.
			if (result == null || result.getPoints() == null) {
				startLocation = trip.getTripDetectionLocation().toLatLng();
			} else {
				trip.setCompensationFetched(true);

				// Only paths shorter than 7000 are kept. A kept path is drawn, saved with true and
				// marked as read. A longer one sets the fetched flag with no points and is saved
				// with false.
				if (result.getDistance() < 7000) {
					startLocation = trip.getPrevTripEndLocation().toLatLng();
					trip.setCompensation(result.getPoints());
					trip.setCompensationDistance(result.getDistance());
					trip.setCompensationDuration(result.getDuration());
					if (trip.getDistance() > 1.0) {
						String distanceText = String.format(Locale.US, "%.1f", trip.getDistance()) + " mi";
					}
					
					this.segmentLength = computeSplitDistance(trip.getCompensation());
					drawPath(trip.getCompensation(), getResources().getColor(R.color.medium_speed));
					((AppStorage)AppController.getInstance().getStore().getStorage()).saveTrip(trip, true);
					((AppStorage)AppController.getInstance().getStore().getStorage()).markTripAsRead(trip.getTripDetectionTime());
				} else {
					startLocation = trip.getTripDetectionLocation().toLatLng();
					((AppStorage)AppController.getInstance().getStore().getStorage()).saveTrip(trip, false);
				}
			}
			
			// now draw start pin
			drawStartMarker();
		}
		
		private int speedColor(double speed1, double speed2) {
	    	int limit = AppController.getInstance().getStore().getConfig().getAlgoMode();
	    	// Low is tested first: both ends under 15 give low, both above the configured limit
	    	// give high, and any other mix gives medium. With a limit of 30, (10, 14) is low, (35,
	    	// 40) is high and (10, 40) is medium.
	    	if (speed1 < 15 && speed2 < 15) {
	    		return getResources().getColor(R.color.low_speed);
	    	} else if (speed1 > limit && speed2 > limit) {
	    		return getResources().getColor(R.color.high_speed);
	    	} else {
	    		return getResources().getColor(R.color.medium_speed);
	    	}
	    }
		
		private class MapHandler extends Handler {
			public static final int msg_arg_focus_start = 1;
			
			@Override
			public void handleMessage(Message msg) {
				// Only the focus-start message does anything; any other arg1 is ignored.
				switch(msg.arg1) {
				case msg_arg_focus_start:
					focusStart();
					break;
				default:
					break;
				}
				
			}
			
    		
    	}

		private void showMapInfo() {
			new SpeedingInfoPopup(this).show();
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.map_info_button) {
				showMapInfo();
			}
		}
}
