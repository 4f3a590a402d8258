/*
 * Opens the home popup menu, relabels the left button Close and sets pendingFlag;
 * HomeMenuDismissListener later restores both.
 */
package com.velsavan.bestdriver.v4.ui.screen;

import android.view.View;

import com.velsavan.bestdriver.v3.widget.progress.PopupMenuController;

class HomeMenuClickListener implements View.OnClickListener
{
    final HomeScreen screen;

    HomeMenuClickListener(HomeScreen screen)
    {
        this.screen = screen;
    }

    @Override
    public void onClick(View v)
    {
        // While pendingFlag is set, further taps open no second menu.
        if (!screen.pendingFlag)
        {
            PopupMenuController menuController = new PopupMenuController(v);
            menuController.show();
            screen.leftButton.setText("Close");

            screen.pendingFlag = true;

            menuController.setOnDismissListener(new HomeMenuDismissListener(this));
        }
    }
}
