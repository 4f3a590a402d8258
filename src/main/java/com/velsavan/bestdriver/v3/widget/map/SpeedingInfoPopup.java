/*
 * Popup dialog on the map info layout that, when created, fills in the speeding hint by replacing
 * the "[x]" placeholder with the algorithm mode read from the app config.
 */
package com.velsavan.bestdriver.v3.widget.map;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.widget.PopupDialog;

public class SpeedingInfoPopup extends PopupDialog {

  public SpeedingInfoPopup(Context context) {
    super(context, R.layout.popup_map_info);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TextView hint = (TextView) findViewById(R.id.map_popup_speeding);
    String hintHtml = getContext().getString(R.string.map_info_excessive_speed_small);
    // String.replace swaps every "[x]" occurrence, and the config is read when the popup is
    // created, not when it is constructed.
    hintHtml = hintHtml.replace("[x]", String.valueOf(AppController.getInstance().getStore().getConfig()
        .getAlgoMode()));
    hint.setText(hintHtml);
  }

}
