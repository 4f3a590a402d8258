/*
 * Keeps a SectionedCursorAdapter's sections in step with its cursor. A change rebuilds them; an
 * invalidation empties both maps, so only cursor rows are counted.
 */
package com.velsavan.bestdriver.v3.model;

import android.database.DataSetObserver;

class SectionObserver extends DataSetObserver {
    final SectionedCursorAdapter adapter;

    SectionObserver(SectionedCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.rebuildSections();
    }

    @Override
    public void onInvalidated() {
        this.adapter.sectionHeaders.clear();
        this.adapter.sectionFooters.clear();
    }
}
