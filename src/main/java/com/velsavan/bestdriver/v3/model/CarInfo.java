/*
 * Holds a car's make, year, model, engine and color as strings, mapped for Gson by the
 * SerializedName keys. It is written to a Parcel, and toJson turns it into a JSONObject. upload
 * sends it through LightRequests, and getLogoDrawable picks a drawable named after the make.
 */
package com.velsavan.bestdriver.v3.model;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.network.light.LightRequests;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfo implements Parcelable {
	@SerializedName("make")
	private String make = "";

	@SerializedName("year")
	private String year = "";

	@SerializedName("model")
	private String model = "";

	@SerializedName("engine")
	private String engine = "";

	@SerializedName("color")
	private String color = "";

	/**
	 * sent keeps upload from sending again. It is written neither to a Parcel nor by toJson.
	 */
	@SerializedName("sent")
	boolean sent = false;

	/** Constructor used when reading from a Parcel */
	public CarInfo(Parcel source) {
		// Reads in the same order writeToParcel writes, so the two must change together. sent
		// keeps its default of false.
		make = source.readString();
		year = source.readString();
		model = source.readString();
		engine = source.readString();
		color = source.readString();
	}

	/**
	 * Public constructor, used only by json deserialization
	 */
	public CarInfo() {

	}

	public CarInfo(String make, String year, String model, String engine) {

		this.make = make;
		this.year = year;
		this.model = model;
		this.engine = engine;
		this.color = "";
		this.sent = false;
	}

	public static final Parcelable.Creator<CarInfo> CREATOR = new CarInfoCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(make);
		dest.writeString(year);
		dest.writeString(model);
		dest.writeString(engine);
		dest.writeString(color);
	}

	/**
	 * If a JSONException occurs, it is printed and the object is returned with the keys put so
	 * far.
	 */
	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("make", make);
			o.put("model", model);
			o.put("year", year);
			o.put("engine", engine);
			o.put("color", color);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	public void upload(final Context context) {
		// TODO better check for missing fields
		if (sent || isMakeMissing()) {
			return;
		}
		// sent is not changed here; the CarInfoCallback built with this instance receives the
		// outcome.
		LightRequests.sendCarInfo(this, context, new CarInfoCallback(this));

	}


	@Override
	public String toString() {
		// A null or empty make gives "Not selected". Otherwise Ford, Focus and 2012 give "Ford
		// Focus 2012".
		if (TextUtils.isEmpty(make)) {
			return "Not selected";
		}
		return  make + " " + model + " " + year;
	}

	private boolean isMakeMissing() {
		return TextUtils.isEmpty(make);
	}

	public BitmapDrawable getLogoDrawable(Context context) {
		int identifier = 0;
		if (!TextUtils.isEmpty(make)) {
			// The make is lowercased into a drawable name, so "BMW" looks up drawable bmw.
			// getIdentifier returns 0 when no such drawable exists.
			identifier = context.getResources().getIdentifier(
					make.toLowerCase(), "drawable",
					context.getPackageName());
		}
		// Fall back to the generic car image when no logo matches the make
		if (identifier != 0) {
			return (BitmapDrawable) context.getResources().getDrawable(
					identifier);
		} else {
			return (BitmapDrawable) context.getResources().getDrawable(
					R.drawable.generic_car);
		}

	}

}
