/*
 * Click listener that dismisses the PopupDialog it was built with; PopupDialog attaches one to its
 * popup_x_button.
 */
package com.velsavan.bestdriver.v3.widget;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final PopupDialog dialog;

    DismissClickListener(PopupDialog popupdialog) {
        super();
        dialog = popupdialog;
    }

    public void onClick(View view) {
        dialog.dismiss();
    }
}
