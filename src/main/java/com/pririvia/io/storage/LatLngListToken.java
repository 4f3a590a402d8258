/*
 * Gson type token carrying the generic ArrayList<LatLng> type for AppPreferences' location list
 * reads.
 */
package com.pririvia.io.storage;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

class LatLngListToken extends com.google.gson.reflect.TypeToken<ArrayList<LatLng>> {
	final AppPreferences owner;

	LatLngListToken(AppPreferences preferences) {
		super();

		owner = preferences;
	}
}
