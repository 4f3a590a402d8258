/*
 * Clears the Facebook driver in the slot given by the screen's driversIndex, then closes the
 * selection screen with the same slide animation used after picking a friend.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.view.View;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager;

class FriendSelectionButtonListener implements View.OnClickListener {
    final FbFriendSelectionScreen screen;

    FriendSelectionButtonListener(FbFriendSelectionScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        VirtualDriversManager.getInstance().removeFacebookDriver(screen.driversIndex);
        screen.finish();
        screen.overridePendingTransition(R.anim.slide_screen_left_right_come, R.anim.slide_screen_left_right_leave);
    }
}
