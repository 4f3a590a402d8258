/*
 * Shows stored regions as colored circles on a Google map and lets the user choose a layout index
 * to apply. onCreate builds the views, puts the saved index into the spinner and loads regions
 * from the app store; onStart gets the map once, centers it and redraws. Apply saves the index,
 * starts a GManipulator action and, 1.5 seconds later, reloads and redraws through MapRefreshTask
 * on the UI handler. The spinner listener writes regionIndex, and redrawRegions rebuilds the
 * circles list each time.
 */
package com.pririvia.log;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.pririvia.Resources;
import com.pririvia.app.AppController;
import com.pririvia.co.de.engine.GManipulator;
import com.pririvia.location.geo.GWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class ToolMapScreen extends FragmentActivity implements View.OnClickListener {

	public static final String CLASS_NAME = ToolMapScreen.class.getCanonicalName();

	private GoogleMap map;

	private List<GWrapper> regions;

	private Button applyButton;
	private Spinner regionSpinner;
	/**
	 * Index 0 to 2: it starts from the saved value, follows the spinner and is saved on apply.
	 */
	int regionIndex;
	private Handler handler;
	/**
	 * Labels in index order: venn 0, double venn 1, circular 2; RegionSelectListener reads them by
	 * position.
	 */
	ArrayList<String> regionNames;

	/**
	 * Holds the circles from drawRegion so redrawRegions can remove them before drawing again.
	 */
	private ArrayList<Circle> circles = new ArrayList<Circle>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Resources.LayoutRes.tool_map_screen);
		setupViews();
	}

	private void setupViews() {
		regionIndex = loadSavedRegionIndex();
		// Created in onCreate on the UI thread, so posted tasks run on that thread.
		handler = new MapHandler();
		applyButton = (Button) findViewById(Resources.IdRes.tool_apply_region_button);
		applyButton.setOnClickListener(this);
		// Legend swatches use the same colors that circles with these ids get.
		findViewById(Resources.IdRes.cur_color_view).setBackgroundColor(colorFor("cur"));
		findViewById(Resources.IdRes.end_color_view).setBackgroundColor(colorFor("end"));
		findViewById(Resources.IdRes.sos_color_view).setBackgroundColor(colorFor("sos"));

		regionSpinner = (Spinner) findViewById(Resources.IdRes.regions_list);
		regionNames = new ArrayList<String>();

		addRegionNames(regionNames);

		ArrayAdapter<String> regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				regionNames);
		regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		regionSpinner.setAdapter(regionAdapter);
		regionSpinner.setSelection(regionIndex);
		regionSpinner.setOnItemSelectedListener(new RegionSelectListener(this));

		// Loaded here so initMap in onStart can tell whether any regions exist.
		loadRegions();
	}

	private void addRegionNames(ArrayList<String> list) {
		list.add("venn");
		list.add("double venn");
		list.add("circular");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		initMap();
		redrawRegions();
	}

	final void loadRegions() {
		regions = AppController.getInstance().getStore().getStorage().getGWrappers();
	}

	private void initMap() {
		// Only the first onStart fetches the map, so the initial camera move and the empty dialog
		// happen once per instance.
		if (map == null) {
			SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
					Resources.IdRes.tool_map_fragment);
			map = mapFrag.getMap();

			moveCameraToRegion();
			// without stored regions there is nothing to show
			if (regions == null || regions.size() == 0) {
				showNoRegionsDialog();
			}
		}
	}

	private void moveCameraToRegion() {
		if (map != null && regions != null && !regions.isEmpty()) {
			// Zoom 10, centered on the first region's point.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(regions.get(0).getPoint(), 10);
			map.moveCamera(cameraUpdate);
		}
	}

	private void drawRegion(GoogleMap googleMap, GWrapper region, int color) {
		Circle circle = googleMap.addCircle(new CircleOptions().center(region.getPoint()).strokeWidth(2)
				.strokeColor(color).fillColor(0x11FFFFFF & color).radius(region.getRadius()));
		circles.add(circle);
	}

	private void showNoRegionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("no regions stored").setNeutralButton("OK", new FinishOnClickListener(this));
		builder.create().show();
	}

	final void redrawRegions() {
		// Does nothing unless regions is non-empty and map is set. Old circles are removed before
		// map.clear so the list matches the map.
		if (map != null && regions != null && !regions.isEmpty()) {
			// Clears circles
			for (Circle c : circles) {
				c.remove();
			}
			circles.clear();
			// clear also removes every other overlay on the map.
			map.clear();

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (GWrapper region : regions) {
				drawRegion(map, region, colorFor(region.getId()));
				builder.include(region.getPoint());
			}

			Point screenSize = getScreenSize(this);

			// Recenters on the first region at zoom 12, closer than the initial 10.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(regions.get(0).getPoint(), 12);
			map.moveCamera(cameraUpdate);
		}
	}

	private int colorFor(String id) {
		// Tests run in the order end, cur, sos, tail, so "cur_end" is red; the fallback 0xAABBCC
		// has a zero alpha byte.
		return id.contains("end") ? Color.RED : id.contains("cur") ? Color.GREEN : id.contains("sos") ? Color.BLUE
				: id.contains("tail") ? Color.MAGENTA : 0xAABBCC;
	}

	/**
	 * Pixel width and height of the default display, read from its metrics.
	 */
	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		return new Point(width, height);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == Resources.IdRes.tool_apply_region_button) {
			AppController.getInstance().getStore().getStorage().setTopIndex(regionIndex);
			GManipulator.startAction("com.pririvia.core.dt.GM_UP_TOP", null, this);
			// The index is stored before the action starts; the refresh runs 1500 ms later on the
			// UI handler.
			handler.postDelayed(new MapRefreshTask(this), 1500);
		}
	}

	private int loadSavedRegionIndex() {
		int result = AppController.getInstance().getStore().getStorage().getTopIndex();
		// Out-of-range values, e.g. -1 or 3, become 1, the double venn entry.
		if (result < 0 || result > 2) {
			result = 1;
		}
		return result;
	}

	private class MapHandler extends Handler {
		@Override
		public void handleMessage(Message inputMessage) {
			// The command comes from arg1, not what; 1 recenters the camera and other values are
			// ignored.
			int what = inputMessage.arg1;

			switch (what) {
			case 1:
				moveCameraToRegion();
				break;
			}

		}
	}
}
