package com.velsavan.bestdriver.v3.ui;

import android.content.Intent;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.velsavan.bestdriver.app.TripNotifier;
import com.velsavan.bestdriver.v3.model.TripData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Trips handed to the app the way TripReportBuilder hands over a recorded drive: created by the
 * app's notifier, filled with scores and the route, then posted (tips, storage, notification).
 */
public final class Drives {

    public static TripData record(long end, int minutes, double miles, int score, int points) {
        TripNotifier notifier = (TripNotifier) AppController.getInstance().getStore().getNotifier();
        ArrayList<DrvLocation> route = new ArrayList<DrvLocation>();
        double[] speeds = new double[points];
        for (int i = 0; i < points; i++) {
            route.add(new DrvLocation(32.08 + i * 0.002, 34.78 + i * 0.002, 0));
            // slow through town, then over the limit on the highway
            speeds[i] = i < points / 2 ? 30 : 90;
        }
        TripData trip = notifier.createTripData(end - minutes * 60000L, end, miles, points > 0 ? route.get(0) : null, 0);
        int[] scores = new int[BaseTripData.INDICES_SIZE];
        Arrays.fill(scores, score);
        trip.setScores(score, scores);
        if (points > 0) {
            trip.setLocations(route);
            trip.setSpeeds(speeds);
            trip.setTripDetectionLocation(route.get(0));
        }
        notifier.postTrip(new HashMap(), trip, RuntimeEnvironment.getApplication(), 0, 0, "1");
        return trip;
    }

    static SummaryScreen openSummary(long tripTime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryScreen.class)
                .putExtra("trip_start_time_extra", tripTime);
        SummaryScreen screen = Robolectric.buildActivity(SummaryScreen.class, intent).setup().get();
        Host.idle();
        return screen;
    }
}
