/*
 * Base for HintDialog: onCreate inflates the layout id given to the constructor, turns off
 * cancelling by back key and by outside touches, runs the onInit hook, then wires popup_x_button
 * to a DismissClickListener.
 */
package com.velsavan.bestdriver.v3.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.velsavan.bestdriver.R;

/**
 * Dialog that shows the given layout and closes on its X button.
 */
public class PopupDialog extends ProgressDialog {
    private int layoutId;

    public PopupDialog(Context context, int layout) {
        super(context, R.style.NewDialog);
        this.layoutId = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = View.inflate(this.getContext(), layoutId, null);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(view);
        // Called after setContentView so subclasses can look up views; every layout used must
        // contain an ImageButton with id popup_x_button.
        onInit();
        ((ImageButton)PopupDialog.this.findViewById(R.id.popup_x_button))
            .setOnClickListener(new DismissClickListener(PopupDialog.this));
    }

    protected void onInit() {

    }
}
