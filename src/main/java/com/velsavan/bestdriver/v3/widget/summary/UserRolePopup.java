/*
 * Drop-down list for picking the user's role. onInit builds a ListView inside a LinearLayout,
 * prepareWindow fills it from the user_roles strings and user_roles_icons array, and the
 * constructor bolds the row for the current role. The width comes from the widest role name plus
 * paddings and the theme's single-choice indicator, and showAt opens the window below the anchor
 * at that width. Tapping a row passes its position to the RoleSelectedListener and dismisses the
 * popup.
 */
package com.velsavan.bestdriver.v3.widget.summary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvia.v3.model.BaseTripData;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.widget.DropDownPopup;

public class UserRolePopup extends DropDownPopup implements AdapterView.OnItemClickListener {

    /**
     * Created in onInit. The constructor reads it right after super(anchor), so it must exist by
     * then.
     */
    public ListView roleList;
    private int popupWidth;
    private RoleSelectedListener listener;
    private BaseTripData.UserRole role;

    public UserRolePopup(View anchor, RoleSelectedListener listener, BaseTripData.UserRole role) {
        super(anchor);
        this.listener = listener;
        this.role = role;
        int roleIndex = BaseTripData.getTransportationModeId(role);
        // Popup positions, as SummaryScreen.applyRole maps them back: 0 driver, 1 passenger,
        // mode id + 1 for the rest, 7 other_vehicle.
        int selectedIndex = role == BaseTripData.UserRole.passenger ? 1
                : role == BaseTripData.UserRole.other_vehicle ? 7 : roleIndex == 0 ? 0 : roleIndex + 1;
        ((RoleAdapter) roleList.getAdapter()).setSelectedIndex(selectedIndex);
        // Sets popupWidth, which showAt applies to the window.
        measureWidth();
    }

    @Override
    protected void onInit() {
        LayoutInflater inflater = (LayoutInflater) anchor.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup trip = new LinearLayout(anchor.getContext());

        roleList = new ListView(anchor.getContext());
        roleList.setLayoutParams(
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );

        trip.addView(roleList);

        // Has to run after roleList exists, because it attaches the adapter and the listeners to
        // it.
        prepareWindow();

        setContentView(trip);
    }

    public void prepareWindow() {
        TypedArray typedArray = anchor.getContext().getResources()
            .obtainTypedArray(R.array.user_roles_icons);

        int[] tripIcons = new int[typedArray.length()];
        // An entry that is not a resource falls back to the driver icon, so there is one id for
        // each entry of the typed array.
        for (int i = 0, I = typedArray.length(); i < I; i++) {
            tripIcons[i] = typedArray.getResourceId(i, R.drawable.driver_on);
        }

        typedArray.recycle();

        String[] userRoles = anchor.getContext().getResources().getStringArray(R.array.user_roles);
        // The adapter looks up names and icons by the same position, so user_roles_icons needs at
        // least as many entries as user_roles.
        RoleAdapter roleAdapter = new RoleAdapter(
            userRoles, tripIcons
        );
        roleList.setAdapter(roleAdapter);
        roleList.setDrawSelectorOnTop(false);
        roleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        roleList.setOnItemClickListener(this);
        roleList.setVerticalFadingEdgeEnabled(true);
        roleList.setCacheColorHint(android.graphics.Color.TRANSPARENT);
        roleList.setFocusable(false);
        roleList.setFocusableInTouchMode(true);
        roleList.setBackgroundColor(Color.DKGRAY);

        measureWidth();
    }

    private void measureWidth() {
        // Reset first, because the method can run more than once and adds into the field.
        popupWidth = 0;
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.role_item_view, null);
        TextView textView = (TextView) view.findViewById(R.id.role_text);
        Paint paint = textView.getPaint();
        Rect rect = new Rect();
        String[] stringArray = anchor.getContext().getResources().getStringArray(R.array.user_roles);
        for (String string : stringArray) {
            // Measured with the row layout's own text paint, so the width follows the text size
            // that getView's rows use.
            paint.getTextBounds(string, 0, string.length(), rect);
            if (popupWidth < rect.width()) {
                popupWidth = rect.width();
            }
        }

        // Example: widest text 120px, text padding 8 + 8, drawable padding 4 counted twice, list
        // padding 0 + 0 and a 32px indicator give 120 + 16 + 8 + 0 + 32 = 176.
        popupWidth += textView.getPaddingLeft() + textView.getPaddingRight();
        popupWidth += textView.getCompoundDrawablePadding() * 2;
        popupWidth += roleList.getListPaddingLeft() + roleList.getPaddingRight();

        // Adds the width of the theme's single-choice indicator, matching the list's
        // CHOICE_MODE_SINGLE.
        int[] attrs = new int[]{android.R.attr.listChoiceIndicatorSingle};
        TypedArray a = anchor.getContext().getTheme().obtainStyledAttributes(attrs);
        Drawable d = a.getDrawable(0);
        popupWidth += d.getIntrinsicWidth();
        a.recycle();
    }

    @Override
    public void showAt(int x, int y) {
        // x and y are offsets from the anchor's bottom-left corner, as showAsDropDown takes them.
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu);
        popupWindow.showAsDropDown(anchor, x, y);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i is the list position in user_roles, the same numbering the constructor uses for the
        // bold row.
        listener.onRoleSelected(i);
        dismiss();
    }

    public static interface RoleSelectedListener {
        public void onRoleSelected(int index);
    }

    /**
     * Adapter over parallel name and icon arrays. selectedIndex only decides which row is bold,
     * and -1 leaves every row normal.
     */
    private static class RoleAdapter extends BaseAdapter {

        private String[] roleNames;
        private int[] roleIcons;
        private int selectedIndex = -1;

        private RoleAdapter(String[] roleNames, int[] roleIcons) {
            this.roleNames = roleNames;
            this.roleIcons = roleIcons;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return roleNames.length;
        }

        @Override
        public Object getItem(int i) {
            return roleNames[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Rows are recycled, so each property below is set again for every position.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.role_item_view, null);
            }

            ((ImageView) view.findViewById(R.id.role_icon)).setImageResource(roleIcons[i]);
            ((TextView) view.findViewById(R.id.role_text)).setText(roleNames[i]);
            // The current role is marked in bold.
            ((TextView) view.findViewById(R.id.role_text)).setTypeface(null,
                    i == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);

            // Non-clickable rows leave the click to the ListView, which is what fires onItemClick.
            view.setClickable(false);
            view.setFocusable(false);

            return view;
        }
    }
}
