package com.velsavan.bestdriver.v3.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pririvia.app.Host;
import com.pririvia.v3.model.BaseTripData;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.model.TripData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SummaryScreenTest {

    @Test
    public void showsTheTripsScoreDistanceAndTips() {
        TripData trip = Drives.record(System.currentTimeMillis() - 60000L, 25, 12.34, 82, 20);
        SummaryScreen screen = Drives.openSummary(trip.getTripDetectionTime());
        TripData stored = SharedComponents.getAppPreferences().getTripData(trip.getTripDetectionTime());

        assertEquals("082", Host.text(screen, R.id.odometer_digits_text));
        assertEquals("12.3 mi", Host.text(screen, R.id.bottom_bar_middle_item_text_big));
        assertEquals("25min", Host.text(screen, R.id.bottom_bar_right_item_text_big));
        // the first tip of the trip is the one shown
        assertEquals(stored.getTips()[0].getTitle(), Host.text(screen, R.id.tip_title_text_view));
        assertEquals(stored.getTips()[0].getTip(), Host.text(screen, R.id.tip_content_text_view));
        assertTrue(stored.isRead());
    }

    @Test
    public void choosingPassengerAfterTheConfirmDialogSavesTheTripAsPassenger() throws Exception {
        final long time = Drives.record(System.currentTimeMillis() - 60000L, 25, 12.34, 82, 20).getTripDetectionTime();
        SummaryScreen screen = Drives.openSummary(time);

        screen.findViewById(R.id.role_button).performClick();
        screen.summaryWidget.roleList.performItemClick(null, 1, 1);
        Host.idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Passenger selected", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.await(new Callable<Boolean>() {
            public Boolean call() {
                return SharedComponents.getAppPreferences().getTripData(time).getRole() == BaseTripData.UserRole.passenger;
            }
        });
        assertTrue(SharedComponents.getAppPreferences().getTripData(time).isFlaggedByUser());
        // a passenger's trip is not scored
        assertEquals("---", Host.text(screen, R.id.odometer_digits_text));
    }

    @Test
    public void aTripThatIsNotStoredClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryScreen.class)
                .putExtra("trip_start_time_extra", 12345L);
        assertTrue(Robolectric.buildActivity(SummaryScreen.class, intent).create().get().isFinishing());
    }
}
