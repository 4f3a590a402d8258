/*
 * Lays a cursor's rows out as a list in which section headers and footers sit between data rows,
 * with getCount, getItemViewType, getItem and getView all working on these combined view
 * positions. rebuildSections walks the cursor once and fills sectionHeaders and sectionFooters,
 * both keyed by view position. toDataPosition subtracts the headers and footers before a position
 * to find the cursor row. A SectionObserver registered on the current cursor rebuilds the maps on
 * change, and swapCursor moves it to each new cursor.
 */
package com.velsavan.bestdriver.v3.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.v3.ui.BitmapUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

public abstract class SectionedCursorAdapter extends CursorAdapter {

    public static class ViewHolder {
        public TextView label;
    }

    /**
     * Keys are view positions inserted in ascending order, which toDataPosition relies on when it
     * stops at the first key not below the position.
     */
    protected LinkedHashMap<Integer, String> sectionHeaders;
    protected LinkedHashMap<Integer, String> sectionFooters;

    private final int headerLayout;
    private final int footerLayout;

    private final LayoutInflater inflater;
    private final int dateColumn;
    private DataSetObserver observer = new SectionObserver(this);
    private int screenDpi;

    public SectionedCursorAdapter(Context context, Cursor cursor, int headerLayout, int footerLayout, int dateColumn) {
        super(context, cursor, 0);

        screenDpi = BitmapUtils.getDensityDpi(context);
        sectionHeaders = new LinkedHashMap<Integer, String>();
        sectionFooters = new LinkedHashMap<Integer, String>();
        this.headerLayout = headerLayout;
        this.footerLayout = footerLayout;
        this.dateColumn = dateColumn;

        inflater = LayoutInflater.from(context);
        // With no cursor, sections are built and the observer registered later, when swapCursor
        // receives one.
        if (cursor != null) {
            rebuildSections();
            cursor.registerDataSetObserver(observer);
        }
    }

    /**
     * Subclasses map the raw date column text to a title; consecutive rows with the same formatted
     * title share one header.
     */
    protected String formatSectionTitle(String sectionTitle) {
        return sectionTitle;
    }

    protected String formatSectionFooter(String sectionFooter) {
        return sectionFooter;
    }

    // Puts a header before each day and a footer after it; days without rows get a "No trips recorded" section
    final void rebuildSections() {
        // position counts rows read plus one per filler day, and added counts inserted headers and
        // footers, so position + added is always the next free view index. A filler day raises
        // each by one, which together covers its header and footer.
        int position = 0;
        int added = 0;
        Calendar c = Calendar.getInstance();

        Cursor cursor = getCursor();
        sectionHeaders.clear();
        sectionFooters.clear();

        if (cursor != null) {
            String sectionTitle;
            String trueSectionTitle = "";

            String title;
            cursor.moveToPosition(-1);
            String previous = null;
            while (cursor.moveToNext()) {
                title = cursor.getString(dateColumn);
                sectionTitle = formatSectionTitle(title);
                // The loops below add filler days only while each row's day of year is below the
                // previous one's, so rows are expected newest first.
                if (!trueSectionTitle.equals(sectionTitle)) {
                    // Example: two rows from today and one from three days earlier give a header
                    // at 0 and rows at 1 and 2. Filler header and footer pairs follow at 3 and 4
                    // and at 5 and 6, then the older day's header at 7, its row at 8 and the
                    // closing footer at 9.
                    if (position != 0) {
                        c.setTime(new Date(Long.parseLong(title)));
                        int day1 = c.get(Calendar.DAY_OF_YEAR);
                        c.setTime(new Date(Long.parseLong(previous)));
                        c.add(Calendar.DAY_OF_YEAR, -1);
                        int day2 = c.get(Calendar.DAY_OF_YEAR);

                        boolean _added = false;
                        while (day2 > day1) {
                            _added = true;
                            sectionHeaders.put(position + added, formatSectionTitle(String.valueOf(c.getTimeInMillis())));
                            added++;
                            sectionFooters.put(position + added, "No trips recorded");

                            c.add(Calendar.DAY_OF_YEAR, -1);
                            day2 = c.get(Calendar.DAY_OF_YEAR);
                            position++;
                        }

                        // A formatted footer for the previous day is added only when no filler
                        // days were inserted; after fillers, the previous section ends directly at
                        // the first filler header.
                        if (!_added) {
                            sectionFooters.put(position + added, formatSectionFooter(previous));
                            added++;
                        }
                    } else {
                        // For the first row, empty days from yesterday back to that row's day are
                        // filled in; a first row from today or yesterday adds none.
                        c.setTime(new Date(Long.parseLong(title)));
                        int day1 = c.get(Calendar.DAY_OF_YEAR);
                        c.setTime(new Date());
                        c.add(Calendar.DAY_OF_YEAR, -1);
                        int day2 = c.get(Calendar.DAY_OF_YEAR);

                        while (day2 > day1) {
                            sectionHeaders.put(position + added, formatSectionTitle(String.valueOf(c.getTimeInMillis())));
                            added++;
                            sectionFooters.put(position + added, "No trips recorded");

                            c.add(Calendar.DAY_OF_YEAR, -1);
                            day2 = c.get(Calendar.DAY_OF_YEAR);
                            position++;
                        }
                    }

                    sectionHeaders.put(position + added, sectionTitle);
                    trueSectionTitle = sectionTitle;
                    added++;
                }

                position++;
                previous = title;
            }

            // The last section's footer is added after the loop; with an empty cursor, previous
            // stays null and a single footer from formatSectionFooter(null) lands at 0.
            sectionFooters.put(position + added, formatSectionFooter(previous));
        }
    }

    public String getDisplayText(Object object) {
        return null;
    }

    /**
     * A header or footer just above rounds the top corners and one just below rounds the bottom,
     * so a lone row at 8 between header 7 and footer 9 gets white_round_rect.
     */
    private int getItemBackground(int positionShifted) {
        int itemBackgroundResId = R.drawable.white_rect;
        int headerPosition = positionShifted - 1;
        int footerPosition = positionShifted + 1;
        boolean hasTop = false;

        if (sectionHeaders.containsKey(headerPosition) || sectionFooters.containsKey(headerPosition)) {
            itemBackgroundResId = R.drawable.white_round_rect_top;
            hasTop = true;
        }

        if (sectionHeaders.containsKey(footerPosition) || sectionFooters.containsKey(footerPosition)) {
            if (hasTop)
                itemBackgroundResId = R.drawable.white_round_rect;
            else
                itemBackgroundResId = R.drawable.white_round_rect_bottom;
        }

        return itemBackgroundResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        int type = getItemViewType(position);

        // A data row whose getItem returns null falls back to an inflated header layout. Otherwise
        // the cursor is moved to the mapped row and CursorAdapter builds the view through newView
        // and bindView.
        if (type == 1) {
            Cursor c = (Cursor) getItem(position);
            if (c == null) {
                v = inflater.inflate(headerLayout, parent, false);
            } else {
                int dataPosition = toDataPosition(position);
                c.moveToPosition(dataPosition);
                v = super.getView(dataPosition, convertView, parent);

                v.setBackgroundResource(getItemBackground(position));
            }
        } else if (type == 0) {
            ViewHolder holder;
            // ListView recycles views per item type, so a non-null convertView here is a header
            // built earlier with its ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                v = inflater.inflate(headerLayout, null, false);
                holder.label = (TextView) v;
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            TextView txtLabel = holder.label;
            String value = sectionHeaders.get(position);
            // getDisplayText returns null in this class, so the raw header text is shown unless a
            // subclass overrides it.
            String textValue = getDisplayText(value);

            txtLabel.setText(textValue != null ? textValue : value);
        } else {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                v = inflater.inflate(footerLayout, null, false);
                holder.label = (TextView) v;
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            TextView txtLabel = holder.label;
            String value = sectionFooters.get(position);
            // An empty footer stays in the list but gets zero text size, so its text takes no
            // height.
            if (value.length() == 0) {
                txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.0f);
                txtLabel.setText(value);
            } else {
                // High-density screens get 12sp text limited to three lines; all others get 14sp.
                if (DisplayMetrics.DENSITY_HIGH == screenDpi) {
                    txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                    txtLabel.setMaxLines(3);
                } else {
                    txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                }

                txtLabel.setText(value);
            }
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        return super.getCount() + sectionHeaders.size() + sectionFooters.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 1;
    }

    /**
     * Returns position + 1 for a header key and position otherwise, so getItemViewType reads any
     * change as a header; a header key wins over a footer key at the same position.
     */
    public int getHeaderShift(int position) {
        if (sectionHeaders.containsKey(position)) {
            position++;
        }
        return position;
    }

    public int getFooterShift(int position) {
        if (sectionFooters.containsKey(position)) {
            position++;
        }
        return position;
    }

    /**
     * Example: with header keys 0, 3, 5 and 7 and footer keys 4, 6 and 9, view position 8 has four
     * headers and two footers before it, giving cursor row 2.
     */
    public int toDataPosition(int viewPosition) {
        int headers = 0;
        int footers = 0;

        for (int keys : sectionHeaders.keySet()) {
            if (viewPosition > keys) {
                headers++;
            } else {
                break;
            }
        }

        for (int keys : sectionFooters.keySet()) {
            if (viewPosition > keys) {
                footers++;
            } else {
                break;
            }
        }

        return viewPosition - headers - footers;
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == 1) {
            position = toDataPosition(position);
            return super.getItem(position);
        } else {
            return super.getItem(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (getItemViewType(position) == 1) {
            position = toDataPosition(position);
            return super.getItemId(position);
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getHeaderShift(position)) {
            if (position == getFooterShift(position)) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The observer is detached from the outgoing cursor, and sections are rebuilt only after
        // super.swapCursor, so rebuildSections reads the new cursor; a null new cursor leaves both
        // maps empty.
        if (getCursor() != null) {
            getCursor().unregisterDataSetObserver(observer);
        }
        Cursor old = super.swapCursor(cursor);
        rebuildSections();
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
        }
        return old;
    }
}
