/*
 * Holds the name text view and icon image view of one friend row, found once when the holder is
 * created so that binding does not search the layout again.
 */
package com.velsavan.bestdriver.v4.ui.friends.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavan.bestdriver.R;

public class FriendHolder extends com.twotoasters.sectioncursoradapter.adapter.viewholder.ViewHolder {
    public final TextView nameView;
    public final ImageView iconView;

    public FriendHolder(View itemView) {
        super(itemView);
        nameView = (TextView)itemView.findViewById(R.id.firend_name);
        iconView = (ImageView)itemView.findViewById(R.id.friend_icon);
    }
}
