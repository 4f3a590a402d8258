/*
 * Base for text wheel adapters in the picker package, adding a String-typed getItem and a static
 * loadCsv helper that reads an asset file into rows.
 */
package com.velsavan.bestdriver.v3.widget.picker;

import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;
import com.kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class CsvWheelAdapter extends AbstractWheelTextAdapter {
    protected CsvWheelAdapter(Context context) {
        super(context);
    }

    /**
     * Subclasses must return a String from getItemText, or this cast throws ClassCastException.
     */
    public String getItem(int index) {
        return (String)getItemText(index);
    }

    /**
     * Each row from CSVReader becomes one String[] until readNext returns null. An IOException is
     * printed and the rows read so far are returned, so a missing asset yields an empty list
     * rather than an exception; the reader is closed in finally when it was opened.
     */
    public static List<String[]> loadCsv(Context context, String assetFile) {
        List<String[]> list = new ArrayList();
        CSVReader reader = null;
        try {
            reader = new CSVReader(new InputStreamReader(context.getAssets().open(assetFile)));
            while(true) {
                String[] values = reader.readNext();
                if(values == null)
                    break;
                list.add(values);
            }
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
        return list;
    }
}
