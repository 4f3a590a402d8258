/*
 * Stand-in for SectionCursorAdapter 2.x (twotoasters):
 * com.twotoasters.sectioncursoradapter.adapter.viewholder.ViewHolder, the holder of one row's views.
 */
package com.twotoasters.sectioncursoradapter.adapter.viewholder;

import android.view.View;

public class ViewHolder {
    public final View rootView;

    public ViewHolder(View rootView) {
        this.rootView = rootView;
    }
}
