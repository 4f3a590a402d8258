/*
 * Handles a tap on a friend row: a complete friend is stored as a Facebook driver in the slot
 * given by the screen's driversIndex, then the selection screen closes with a slide animation.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v4.ui.friends.FriendsAdapter;

class FriendItemClickListener implements AdapterView.OnItemClickListener {
    final FbFriendSelectionScreen screen;
    final ListView listView;

    FriendItemClickListener(FbFriendSelectionScreen screen, ListView listView) {
        this.screen = screen;
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the row from the list view's adapter by position, so the position must match the
        // adapter's row order.
        FriendsAdapter.FriendInfo info = (FriendsAdapter.FriendInfo) listView.getAdapter().getItem(position);
        // Null or incomplete rows are ignored and the screen stays open.
        if (info != null && info.isComplete()) {
            VirtualDriversManager.getInstance().addFacebookDriver(info.facebookId, info.pictureUrl, screen.driversIndex, info.fullName);
            screen.finish();
            // Called right after finish() so the slide replaces the default closing animation.
            screen.overridePendingTransition(R.anim.slide_screen_left_right_come, R.anim.slide_screen_left_right_leave);
        }
    }
}
