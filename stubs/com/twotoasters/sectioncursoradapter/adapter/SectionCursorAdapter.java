/*
 * Stand-in for SectionCursorAdapter 2.x (twotoasters):
 * com.twotoasters.sectioncursoradapter.adapter.SectionCursorAdapter. A CursorAdapter that puts a
 * section row before each run of cursor rows with the same section (getSectionFromCursor), and
 * makes and binds section and item rows through the subclass's view holders.
 */
package com.twotoasters.sectioncursoradapter.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.twotoasters.sectioncursoradapter.adapter.viewholder.ViewHolder;

import java.util.TreeMap;

public abstract class SectionCursorAdapter extends CursorAdapter {
    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final LayoutInflater inflater;
    private final int sectionLayoutResId;
    private final int itemLayoutResId;
    // list position of each section row -> its section
    private TreeMap<Integer, Object> sections = new TreeMap<Integer, Object>();

    public SectionCursorAdapter(Context context, Cursor cursor, int flags, int sectionLayoutResId, int itemLayoutResId) {
        super(context, cursor, flags);
        this.inflater = LayoutInflater.from(context);
        this.sectionLayoutResId = sectionLayoutResId;
        this.itemLayoutResId = itemLayoutResId;
        buildSections(cursor);
    }

    protected abstract Object getSectionFromCursor(Cursor cursor);

    protected abstract ViewHolder createSectionViewHolder(View sectionView, Object section);

    protected abstract void bindSectionViewHolder(int position, ViewHolder sectionViewHolder, ViewGroup parent, Object section);

    protected abstract ViewHolder createItemViewHolder(Cursor cursor, View itemView);

    protected abstract void bindItemViewHolder(ViewHolder itemViewHolder, Cursor cursor, ViewGroup parent);

    private void buildSections(Cursor cursor) {
        TreeMap<Integer, Object> built = new TreeMap<Integer, Object>();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            Object last = null;
            int position = 0;
            do {
                Object section = getSectionFromCursor(cursor);
                if (built.isEmpty() || !(section == null ? last == null : section.equals(last))) {
                    built.put(position++, section);
                    last = section;
                }
                position++;
            } while (cursor.moveToNext());
        }
        sections = built;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    public boolean isSection(int position) {
        return sections.containsKey(position);
    }

    /**
     * The cursor row shown at a list position that is not a section.
     */
    protected int getCursorPosition(int position) {
        return position - sections.headMap(position, true).size();
    }

    @Override
    public int getCount() {
        return super.getCount() + sections.size();
    }

    @Override
    public Object getItem(int position) {
        if (isSection(position)) {
            return sections.get(position);
        }
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isSection(position)) {
            return -1L - position;
        }
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            Object section = sections.get(position);
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(sectionLayoutResId, parent, false);
                view.setTag(createSectionViewHolder(view, section));
            }
            bindSectionViewHolder(position, (ViewHolder) view.getTag(), parent, section);
            return view;
        }
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(getCursorPosition(position))) {
            throw new IllegalStateException("couldn't move cursor to position " + getCursorPosition(position));
        }
        View view = convertView != null ? convertView : newView(parent.getContext(), cursor, parent);
        bindItemViewHolder((ViewHolder) view.getTag(), cursor, parent);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(itemLayoutResId, parent, false);
        view.setTag(createItemViewHolder(cursor, view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemViewHolder((ViewHolder) view.getTag(), cursor, null);
    }
}
