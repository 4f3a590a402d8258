package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.maps.GoogleMap;
import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.model.TripData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Test
    public void drawsTheRouteColouredBySpeedWithStartAndEndPins() throws Exception {
        // the start pin follows the directions request for the way to the trip's start
        TripData trip = Drives.record(System.currentTimeMillis() - 60000L, 25, 12.34, 82, 20);
        MapScreen screen = openFromSummary(trip);
        final GoogleMap map = ReflectionHelpers.getField(screen, "map");
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return titles(map).contains("End") && titles(map).contains("Start");
            }
        });

        List<Object> lines = ReflectionHelpers.getField(map, "polylines");
        // town speeds, then over the speed limit
        assertEquals(2, lines.size());
        assertEquals(screen.getResources().getColor(R.color.medium_speed), color(lines.get(0)));
        assertEquals(screen.getResources().getColor(R.color.high_speed), color(lines.get(1)));
        assertEquals("12.3 mi", Host.text(screen, R.id.bottom_bar_middle_item_text_big));
    }

    @Test
    public void aTripWithTooFewPointsShowsMapNotAvailable() throws Exception {
        TripData trip = Drives.record(System.currentTimeMillis() - 60000L, 3, 0.4, 90, 9);
        final MapScreen screen = openFromSummary(trip);
        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("map is not available.", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
    }

    private static MapScreen openFromSummary(TripData trip) throws Exception {
        SummaryScreen summary = Drives.openSummary(trip.getTripDetectionTime());
        summary.findViewById(R.id.summary_map_btn).performClick();
        return Host.awaitStart(summary, MapScreen.class);
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Object marker : (List<Object>) ReflectionHelpers.getField(map, "markers")) {
            Object options = ReflectionHelpers.getField(marker, "options");
            titles.add((String) ReflectionHelpers.getField(options, "title"));
        }
        return titles;
    }

    private static int color(Object polyline) {
        Object options = ReflectionHelpers.getField(polyline, "options");
        return (Integer) ReflectionHelpers.getField(options, "color");
    }
}
