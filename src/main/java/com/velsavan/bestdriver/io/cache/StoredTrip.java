/*
 * Defines the Gson shape of a trip as kept in preferences. AppStorage.loadTrip parses a stored
 * "trip_<id>" JSON string into this class and copies every field into a new TripData. The
 * @SerializedName keys must match the stored JSON keys exactly, or those fields stay at their
 * defaults.
 */
package com.velsavan.bestdriver.io.cache;

import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;
import com.velsavan.bestdriver.v3.model.TripData;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class StoredTrip {
	@SerializedName("drivingStyle")
	String drivingStyle;
	@SerializedName("greenMiles")
	float greenMiles;
	@SerializedName("savedMoney")
	float savedMoney;
	@SerializedName("potentialSavings")
	float potentialSavings;
	@SerializedName("tips")
	TripData.Tip[] tips;
	@SerializedName("events")
	HashMap<Integer, ArrayList<TripEvent>> events;
	@SerializedName("locations")
	ArrayList<DrvLocation> locations;
	@SerializedName("speeds")
	double[] speeds;
	@SerializedName("prevTripEndLocation")
	DrvLocation prevTripEndLocation;
	@SerializedName("tripDetectionLocation")
	DrvLocation tripDetectionLocation;
	@SerializedName("startTime")
	long startTime;
	@SerializedName("endTime")
	long endTime;
	@SerializedName("distance")
	double distance;
	@SerializedName("mainScore")
	int mainScore;
	/**
	 * When this array is absent, loadTrip rejects the whole trip.
	 */
	@SerializedName("scores")
	int[] scores;
	@SerializedName("endReason")
	int endReason;
	@SerializedName("role")
	BaseTripData.UserRole role;
	@SerializedName("flaggedByUser")
	boolean flaggedByUser;
	@SerializedName("isRead")
	boolean isRead;
	@SerializedName("compensationDuration")
	long compensationDuration;
	@SerializedName("compensationDistance")
	float compensationDistance;
	/**
	 * Holds the compensation points as map coordinates, which are copied to TripData by
	 * setCompensation.
	 */
	@SerializedName("compensation")
	ArrayList<LatLng> compensation;
	@SerializedName("problematicCategoryIndex")
	int problematicCategoryIndex;
	@SerializedName("compensationFetched")
	boolean compensationFetched;

	/**
	 * Gson calls this no-argument constructor, even though it is private, before filling in
	 * fields. So JSON without these keys leaves role as driver, problematicCategoryIndex as -1 and
	 * compensationFetched as false.
	 */
	private StoredTrip() {
		this.role = BaseTripData.UserRole.driver;
		this.problematicCategoryIndex = -1;
		this.compensationFetched = false;
	}
}
