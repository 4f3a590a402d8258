package com.velsavan.bestdriver.v3.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.TripData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripHistoryScreenTest {

    @Rule
    public Host host = new Host();

    @Test
    public void listsTripsByDayNewestFirstAndOpensATripsSummary() {
        // clear of midnight
        Host.clockAt(15, 0);
        long now = System.currentTimeMillis();
        long yesterday = Drives.record(now - TimeUnit.DAYS.toMillis(1), 30, 20.0, 70, 12).getTripDetectionTime();
        long today = Drives.record(now - 60000L, 20, 8.0, 91, 12).getTripDetectionTime();

        TripHistoryScreen screen = Robolectric.buildActivity(TripHistoryScreen.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.history_list);
        ListAdapter rows = list.getAdapter();

        // a header, the day's trip and its footer, for each day
        assertEquals(6, rows.getCount());
        assertEquals("Today", label(list, 0));
        assertEquals(1, rows.getItemViewType(1));
        assertEquals("Yesterday", label(list, 3));
        assertEquals(1, rows.getItemViewType(4));

        list.performItemClick(rows.getView(4, null, list), 4, rows.getItemId(4));
        Intent summary = shadowOf(screen).getNextStartedActivity();
        assertEquals(SummaryScreen.class.getName(), summary.getComponent().getClassName());
        assertEquals(yesterday, summary.getLongExtra("trip_start_time_extra", 0));

        list.performItemClick(rows.getView(1, null, list), 1, rows.getItemId(1));
        assertEquals(today, shadowOf(screen).getNextStartedActivity().getLongExtra("trip_start_time_extra", 0));
    }

    @Test
    public void openingATripAtTheStoredLimitKeepsEveryTrip() {
        Host.clockAt(15, 0);
        long now = System.currentTimeMillis();
        long oldest = Drives.record(now - TimeUnit.HOURS.toMillis(30), 10, 4.0, 80, 2).getTripDetectionTime();
        for (int hours = 29; hours > 0; hours--) {
            Drives.record(now - TimeUnit.HOURS.toMillis(hours), 10, 4.0, 80, 2);
        }

        Drives.openSummary(oldest);
        AppStorage storage = (AppStorage) AppController.getInstance().getStore().getStorage();
        assertEquals(30, storage.getTrips(TripData.class).size());
        assertEquals(oldest, storage.getTrips(TripData.class).get(0).getTripDetectionTime());
    }

    private static String label(ListView list, int position) {
        View header = list.getAdapter().getView(position, null, list);
        return ((TextView) header).getText().toString();
    }
}
