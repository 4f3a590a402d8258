/*
 * Orders trip history items by ascending detection time for the sort in TripHistoryScreen. Both
 * arguments are cast to TripHistoryDataItem, so any other type throws ClassCastException.
 */
package com.velsavan.bestdriver.v3.ui;

import com.velsavan.bestdriver.v3.model.TripHistoryDataItem;

import java.util.Comparator;

class TripTimeComparator implements Comparator {
    final TripHistoryScreen tripHistoryScreen;

    TripTimeComparator(TripHistoryScreen tripHistoryScreen) {
        this.tripHistoryScreen = tripHistoryScreen;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDetectionTime((TripHistoryDataItem) o1, (TripHistoryDataItem) o2);
    }

    /**
     * Uses explicit comparisons instead of subtracting the times, which keeps large long
     * differences from overflowing an int. Equal times return 0.
     */
    public int compareDetectionTime(TripHistoryDataItem lhs, TripHistoryDataItem rhs) {
        return lhs.getDetectionTime() < rhs.getDetectionTime() ? -1 :
                (lhs.getDetectionTime() > rhs.getDetectionTime() ? 1 : 0);
    }
}
