/*
 * Trip entry for the history list that adds a driving-style text and a user role to
 * DetectionEvent, built either from a database cursor or from TripData.buildHistoryData.
 */
package com.velsavan.bestdriver.v3.model;

import android.database.Cursor;

import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DetectionEvent;

public class TripHistoryDataItem extends DetectionEvent {
    private String drivingStyle;
    private BaseTripData.UserRole role = BaseTripData.UserRole.driver;

    public TripHistoryDataItem() {
    }

    /**
     * Expects the driving style in column 5 and the transportation mode id in column 6, which is
     * converted to a role; the base class reads the rest of the row.
     */
    public TripHistoryDataItem(Cursor cursor) {
        super(cursor);
        drivingStyle = cursor.getString(5);
        int modeColumn = 6;
        int modeId = cursor.getInt(modeColumn);
        role = BaseTripData.getRoleByTransportationModeId(modeId);
    }

    public TripHistoryDataItem(String drivingStyle, int mainScore, long tripDetectionTime, long startTime, long duration,
            double distance, BaseTripData.UserRole role_arg) {
        super(mainScore, tripDetectionTime, startTime, duration, distance);
        this.drivingStyle = drivingStyle;
        role = role_arg;
    }

    public void setDrivingStyle(String drivingStyle) {
        this.drivingStyle = drivingStyle;
    }

    public BaseTripData.UserRole getRole() {
        return role;
    }

    public void setRole(BaseTripData.UserRole role_arg) {
        role = role_arg;
    }

    public String getDrivingStyle() {
        return drivingStyle;
    }
}
