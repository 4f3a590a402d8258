/*
 * Lists stored trips, newest first, and opens SummaryScreen for the tapped trip. Each onStart
 * rebuilds the list: trips from AppStorage are sorted by detection time into a MatrixCursor that
 * DailyHistoryAdapter displays. A tap reads the row back from the adapter's cursor and passes its
 * detection time as trip_start_time_extra, the extra SummaryScreen reads.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvia.app.AppController;
import com.pririvia.v3.model.BaseTripData;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.DailyHistoryAdapter;
import com.velsavan.bestdriver.v3.model.TripHistoryDataItem;
import com.velsavan.bestdriver.v4.ui.UpdatePromptActivity;

import java.util.Collections;
import java.util.List;

public class TripHistoryScreen extends UpdatePromptActivity implements AdapterView.OnItemClickListener {
    private ListView historyList;
    private DailyHistoryAdapter adapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_history_screen);

        ((TextView) findViewById(R.id.top_bar_title))
                .setText(R.string.history_screen_title);
        findViewById(R.id.toolbar_left_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbar_right_button).setVisibility(View.INVISIBLE);
        historyList = (ListView) findViewById(R.id.history_list);

        historyList.setOnItemClickListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is rebuilt each time the screen starts, so changes made on the summary screen
        // show up after returning.
        registerUpdateReceiver();
    }

    private void registerUpdateReceiver() {
        // These column names are what DailyHistoryAdapter and the TripHistoryDataItem cursor
        // constructor read rows by. _id is the row id a cursor adapter needs.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "date",
                "dsc", "score", "isNew", "style", "role"});

        List items = ((AppStorage)AppController.getInstance().getStore().getStorage()).getTripHistoryItems();
        // Sorts in place oldest first by detection time.
        Collections.sort(items, new TripTimeComparator(this));
        // Walking the sorted list backwards puts the newest trip first. For example, times t1 < t2
        // < t3 give rows t3 (_id 2), t2 (_id 1), t1 (_id 0).
        for (int i = items.size() - 1; i >= 0; --i) {
            TripHistoryDataItem item = (TripHistoryDataItem) items.get(i);
            // isNew is stored as 1 or 0 and the role as its transportation mode id, since the
            // cursor holds plain values.
            cursor.addRow(new Object[]{i, item.getDetectionTime(),
                    item.getDescription(), item.getScore(),
                    item.isNew() ? 1 : 0, item.getDrivingStyle(), BaseTripData.getTransportationModeId(item.getRole())});
        }
        adapter = new DailyHistoryAdapter(this, cursor,
                R.layout.trip_history_section, R.layout.trip_history_footer, 1);
        historyList.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long id) {

        Intent i = new Intent(this, SummaryScreen.class);
        // The adapter item is the cursor at the tapped row. A TripHistoryDataItem is rebuilt from
        // it only to read the detection time.
        Cursor cursor = (Cursor) adapter.getItem(position);

        i.putExtra("trip_start_time_extra",
                new TripHistoryDataItem(cursor).getDetectionTime());
        startActivity(i);
    }

}
