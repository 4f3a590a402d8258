/*
 * Turns a cursor of friend rows into a list split into lettered sections, using the sectioned
 * cursor adapter library. The library asks each row for its section key through
 * getSectionFromCursor, then creates and binds either a SectionHolder for headers or a
 * FriendHolder for rows. Each override casts to these holders and passes the work to a protected
 * hook. Each friend row is copied into a fresh FriendInfo, which supplies the name shown and the
 * picture that Picasso loads.
 */
package com.velsavan.bestdriver.v4.ui.friends;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v4.ui.friends.holder.FriendHolder;
import com.velsavan.bestdriver.v4.ui.friends.holder.SectionHolder;

public class FriendsAdapter extends com.twotoasters.sectioncursoradapter.adapter.SectionCursorAdapter {

    public FriendsAdapter(Context context, Cursor c) {
        // The cursor may start out null; FbFriendSelectionScreen creates the adapter this way
        // before any friends have loaded.
        super(context, c, 0, R.layout.friend_section_view, R.layout.friend_item_view);
    }

    @Override
    protected void bindSectionViewHolder(int position, com.twotoasters.sectioncursoradapter.adapter.viewholder.ViewHolder holder, ViewGroup parent, Object key) {
        // The String cast relies on getSectionFromCursor, which returns getSectionLetter's String.
        bindSectionHeader(position, (SectionHolder)holder, parent, (String)key);
    }

    @Override
    protected void bindItemViewHolder(com.twotoasters.sectioncursoradapter.adapter.viewholder.ViewHolder holder, Cursor item, ViewGroup parent) {
        bindFriendHolder((FriendHolder)holder, item, parent);
    }

    @Override
    protected Object getSectionFromCursor(Cursor item) {
        return getSectionLetter(item);
    }

    // Sections are keyed by the first letter of column 1; empty values go to a blank section
    protected String getSectionLetter(Cursor item) {
        // Example: "anna" gives key "a" and "Anna" gives "A"; case is kept, so these land in
        // different sections. Column 1 is the column populate stores as firstName.
        String last_name = item.getString(1);
        return TextUtils.isEmpty(last_name) ? " ":last_name.substring(0, 1);
    }

    @Override
    protected com.twotoasters.sectioncursoradapter.adapter.viewholder.ViewHolder createSectionViewHolder(View view, Object key) {
        return newSectionHolder(view, (String)key);
    }

    /**
     * The key goes unused; the header text is set later, in bindSectionHeader.
     */
    protected SectionHolder newSectionHolder(View view,String key) {
        return new SectionHolder(view);
    }

    protected void bindSectionHeader(final int position, final SectionHolder holder, ViewGroup parent, String sectionName) {
        holder.textView.setText(sectionName);
        // The header text takes the configured background color.
        holder.textView.setTextColor(SharedComponents.getConfigWrapper().getBackgroundColor());
    }

    @Override
    protected com.twotoasters.sectioncursoradapter.adapter.viewholder.ViewHolder createItemViewHolder(Cursor cursor, View view) {
        return newFriendHolder(cursor,view);
    }

    protected FriendHolder newFriendHolder(Cursor cursor, View view) {
        return new FriendHolder(view);
    }

    protected void bindFriendHolder(final FriendHolder holder, Cursor c, ViewGroup parent) {
        // A new FriendInfo per bind matters: getFullName keeps any non-empty fullName, so a reused
        // instance would show the previous friend's name.
        final FriendInfo info = new FriendInfo();
        info.populate(c);
        holder.nameView.setText(info.fullName);
        // The default profile icon shows until Picasso finishes loading pictureUrl into the icon
        // view.
        Picasso.with(holder.rootView.getContext()).load(info.pictureUrl).placeholder(R.drawable.com_facebook_profile_default_icon).into(holder.iconView);
    }

    @Override
    public Object getItem(int position) {
        // Positions for which isSection(position) is true give null instead of a FriendInfo, so callers
        // must check for null.
        if(isSection(position)) return null;

        // The cast expects super.getItem to return the cursor at this row; its strings are copied
        // out, so the returned FriendInfo stays the same when the cursor moves later.
        Cursor cursor =(Cursor)super.getItem(position);
        FriendInfo info = new FriendInfo();
        info.populate(cursor);
        return info;
    }

    /**
     * Holds the strings of one friend row: column 1 first name, 2 last name, 3 picture URL, 4
     * Facebook id.
     */
    public static class FriendInfo {
        public String facebookId;
        public String firstName;
        public String lastName;
        public String fullName;
        public String pictureUrl;

        void populate(Cursor cursor) {
            firstName = cursor.getString(1);
            lastName = cursor.getString(2);
            facebookId = cursor.getString(4);
            // fullName gets built here only because it is still null on a fresh instance;
            // getFullName skips the work once it holds text.
            fullName = getFullName();
            pictureUrl = cursor.getString(3);
        }
        public String getFullName() {
            // Example: firstName "Ann" with lastName "Lee" gives "Ann Lee"; an empty or null
            // lastName gives just "Ann".
            if(TextUtils.isEmpty(fullName))
                fullName = TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
            return fullName;
        }

        /**
         * lastName is not required, so a friend with only a first name, a picture and an id counts
         * as complete.
         */
        public boolean isComplete() {
            return !TextUtils.isEmpty(firstName) &&
                    !TextUtils.isEmpty(pictureUrl) &&
                    !TextUtils.isEmpty(facebookId);
        }

    }
}
