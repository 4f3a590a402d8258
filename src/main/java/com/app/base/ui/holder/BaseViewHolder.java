/*
 * Abstract holder that keeps a reference to one item's view.
 */
package com.app.base.ui.holder;

import android.view.View;

public abstract class BaseViewHolder {

    public final View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
