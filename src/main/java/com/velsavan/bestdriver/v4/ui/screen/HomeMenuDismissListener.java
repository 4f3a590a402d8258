/*
 * Restores the Menu label when the popup closes and flips pendingFlag, which the click listener
 * set to true, back to false.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.widget.PopupWindow;

class HomeMenuDismissListener implements PopupWindow.OnDismissListener {
    final HomeMenuClickListener owner;

    HomeMenuDismissListener(HomeMenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        owner.screen.leftButton.setText("Menu");
        owner.screen.pendingFlag = !owner.screen.pendingFlag;
    }
}
