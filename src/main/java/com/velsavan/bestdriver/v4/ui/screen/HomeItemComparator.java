/*
 * Sorts driver entries by rank, highest first.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import com.velsavan.bestdriver.v4.b.DriverEntry;

import java.util.Comparator;

class HomeItemComparator implements Comparator {
    final HomeScreen screen;

    HomeItemComparator(HomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByScore((DriverEntry) lhs, (DriverEntry) rhs);
    }

    public int compareByScore(DriverEntry left, DriverEntry right) {
        int leftRank = left.getRank();
        int rightRank = right.getRank();
        // Subtracting left from right gives descending order: ranks 5 and 3 give -2, so the rank-5
        // entry sorts first.
        return rightRank - leftRank;
    }
}
