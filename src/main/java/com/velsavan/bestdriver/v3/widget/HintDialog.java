/*
 * Popup dialog showing a title and a scrollable body in the popup_hint_window layout; both strings
 * are copied into the views once, from onInit during dialog creation.
 */
package com.velsavan.bestdriver.v3.widget;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.velsavan.bestdriver.R;

public class HintDialog extends PopupDialog {
    private String title = "title";
    private String text = "text";

    public HintDialog(Context context) {
        super(context, R.layout.popup_hint_window);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText2(String text) {
        this.text = text;
    }

    /**
     * Values set after the dialog is created do not reach the views; ScrollingMovementMethod lets
     * long text scroll inside the content view.
     */
    protected void onInit() {
        ((TextView)findViewById(R.id.popup_title)).setText(title);
        ((TextView)findViewById(R.id.popup_content)).setText(text);
        ((TextView)findViewById(R.id.popup_content)).setMovementMethod(new ScrollingMovementMethod());
    }
}
