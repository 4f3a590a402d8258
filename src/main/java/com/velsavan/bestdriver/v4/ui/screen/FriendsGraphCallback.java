/*
 * Turns the Facebook friends reply into a cursor for the selection screen's adapter. It hides the
 * progress bar, shows an empty view on failure, parses each friend, keeps complete ones not
 * already stored as Facebook drivers, sorts them by first letter and swaps the new cursor into the
 * adapter.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.database.MatrixCursor;
import android.view.View;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v4.ui.friends.FriendsAdapter;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FriendsGraphCallback implements GraphRequest.GraphJSONArrayCallback {
    final FbFriendSelectionScreen screen;

    FriendsGraphCallback(FbFriendSelectionScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onCompleted(JSONArray objects, GraphResponse response) {
        screen.progressBar.setVisibility(View.GONE);
        // A null array or a response error shows the empty view and leaves the reset button and
        // adapter as they were.
        if (objects == null || response.getError() != null) {
            screen.findViewById(R.id.fb_friend_selection_empty).setVisibility(View.VISIBLE);
            return;
        }
        int count = objects.length();
        // Reset is enabled on any successful reply, even one that yields no usable friends.
        screen.resetButton.setEnabled(true);
        ArrayList<FriendsAdapter.FriendInfo> arrayList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            try {
                FriendsAdapter.FriendInfo item = new FriendsAdapter.FriendInfo();
                JSONObject json = objects.getJSONObject(i);
                item.firstName = json.getString("first_name");
                // isNull is true for both a missing and a JSON null last_name, and each becomes a
                // Java null.
                item.lastName = json.isNull("last_name") ? null : json.getString("last_name");
                item.pictureUrl = json.getJSONObject("picture").getJSONObject("data").getString("url");
                item.facebookId = json.getString("id");
                if (item.isComplete() && !VirtualDriversManager.getInstance().isFacebookDriver(item.facebookId)) {
                    arrayList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
        }
        // Android cursor adapters need an _id column; here it holds each row's index after
        // sorting, 0 to n-1.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "first_name", "family_name", "url", "fb_id"});
        Collections.sort(arrayList, new FriendNameComparator(this));
        int i = 0;
        for (FriendsAdapter.FriendInfo info : arrayList) {
            cursor.addRow(new Object[]{i, info.firstName, info.lastName, info.pictureUrl, info.facebookId});
            i++;
        }
        screen.friendsAdapter.swapCursor(cursor);
    }
}
