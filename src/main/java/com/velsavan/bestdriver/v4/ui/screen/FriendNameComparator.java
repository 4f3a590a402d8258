/*
 * Orders friends by the first letter of their first name, ignoring case.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import com.velsavan.bestdriver.v4.ui.friends.FriendsAdapter;

import java.util.Comparator;

class FriendNameComparator implements Comparator {
    final FriendsGraphCallback friendsCallback;

    FriendNameComparator(FriendsGraphCallback callback) {
        friendsCallback = callback;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByFirstLetter((FriendsAdapter.FriendInfo) lhs, (FriendsAdapter.FriendInfo) rhs);
    }

    /**
     * Compares only the lowercased first characters, so Anna and adam tie at 0 and keep their
     * input order under a stable sort such as Collections.sort. An empty first name throws
     * StringIndexOutOfBoundsException.
     */
    public int compareByFirstLetter(FriendsAdapter.FriendInfo lhs, FriendsAdapter.FriendInfo rhs) {
        int result = 0;
        char left = lhs.firstName.toLowerCase().charAt(0);
        char right = rhs.firstName.toLowerCase().charAt(0);
        if (left < right) {
            result = -1;
        } else if (left > right) {
            result = 1;
        }
        return result;
    }
}
