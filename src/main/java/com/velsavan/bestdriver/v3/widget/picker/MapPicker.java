/*
 * Single-wheel picker over the keys of a map of string lists. setValues shows a loading dialog and
 * calls fetchMap with a make and a model; onMapLoaded closes the dialog, keeps the map and shows
 * its keys sorted between "--select--" and "--other--". updateText maps the selected row to the
 * button text and to the callback's onClear, onSelect or onChange, and getModels returns the list
 * stored under the selected key.
 */
package com.velsavan.bestdriver.v3.widget.picker;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.kankan.wheel.widget.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MapPicker extends BasePicker {
    protected HashMap<String, ArrayList<String>> modelsByMake;
    private String make;
    private String model;
    private ProgressDialog progressDialog;

    public MapPicker(WheelView wheel, Button button, TextView textView, Context context, String defaultText) {
        super(wheel, button, textView, context, defaultText);
    }

    public void setValues(String... values) {
        if (values.length > 0) {
            // The wheel is emptied to the two placeholders while loading. values needs at least
            // two entries: values[0] is the make and values[1] the model.
            bindAdapter();
            wheel.invalidate();

            // When a map is cached and both values equal the previous ones ignoring case, it is
            // redisplayed at once; fetchMap is still called below.
            if (modelsByMake != null && make != null && make.equalsIgnoreCase(values[0]))
                if ( model != null && model.equalsIgnoreCase(values[1]))
                    onMapLoaded(modelsByMake);

            make = values[0];
            model = values[1];
            progressDialog = ProgressDialog.show(context, "", "Loading...", true, true);
            fetchMap(make, model);
        }
    }

    protected void onMapLoaded(HashMap<String, ArrayList<String>> map) {
        if(progressDialog != null)
            progressDialog.cancel();

        super.onMapLoaded(map);
        modelsByMake = map;

        ArrayList<String> list = new ArrayList<String>(modelsByMake.keySet().size());

        if(modelsByMake != null)
            for(String make: modelsByMake.keySet()){
            list.add(make);
        }

        // Sorting comes before the placeholders are added, so keys {b, a} show as "--select--",
        // "a", "b", "--other--".
        Collections.sort(list);
        adapter = new ItemAdapter(context, list);
        wheel.setViewAdapter(adapter);
        wheel.invalidate();
    }

    protected void bindAdapter() {
        adapter = new ItemAdapter(context,new ArrayList<String>());
        wheel.setViewAdapter(adapter);
    }

    public String[] getValue() {
        // A missing adapter gives "", and both placeholders contain "--" and become "" too.
        if (adapter == null)
            return new String[]{""};

        String make = adapter.getItem(wheel.getCurrentItem());
        if (make.contains("--"))
            make = "";
        return new String[]{make};
    }

    public String[] getModels() {
        // A placeholder row finds no list unless the map uses that string as a key, and then null
        // is returned.
        ArrayList<String> models = modelsByMake.get((String)adapter.getItem(wheel.getCurrentItem()));
        if (models != null)
            return models.toArray(new String[models.size()]);
        else
            return null;
    }

    protected void updateText() {
        if (adapter.getItem(wheel.getCurrentItem()).equals("--select--")) {
            button.setText(defaultText);
            if (callback != null)
                callback.onClear();
        }
        else if (adapter.getItem(wheel.getCurrentItem()).equals("--other--")) {
            button.setText(defaultText);
            if (callback != null)
                callback.onSelect();
        }
        else {
            this.button.setText(adapter.getItem(wheel.getCurrentItem()));
            if (callback != null)
                callback.onChange();
        }
    }

    /**
     * Adds the placeholders into the list it is given, so the item count is the key count plus
     * two.
     */
    private class ItemAdapter extends CsvWheelAdapter {
        private List<String> items;

        private ItemAdapter(Context context, ArrayList<String> items) {
            super(context);
            this.items = items;
            this.items.add(0, "--select--");
            this.items.add(this.items.size(), "--other--");
        }

        protected CharSequence getItemText(int index) {
            return items.get(index);
        }

        public int getItemsCount() {
         return items.size();
      }
    }
}
