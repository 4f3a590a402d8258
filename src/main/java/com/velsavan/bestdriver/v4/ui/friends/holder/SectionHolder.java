/*
 * Wraps a section header row whose root view is itself the TextView.
 */
package com.velsavan.bestdriver.v4.ui.friends.holder;

import android.view.View;
import android.widget.TextView;

public class SectionHolder extends com.twotoasters.sectioncursoradapter.adapter.viewholder.ViewHolder {
    public final TextView textView;
    public SectionHolder(View itemView) {
        super(itemView);
        // The cast throws ClassCastException if the header layout's root is any other view type.
        textView  = (TextView)itemView;
    }
}
