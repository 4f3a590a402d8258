/*
 * Shows a vertical column of badge images, one per integer in an array named by an XML attribute,
 * with a separator image between neighbours. The attribute constructor reads resource references,
 * converts spacing values to pixels, resolves drawable names to ids, and only then builds the
 * child views. badgeValues alone decides how many badges exist, so without attributes it stays
 * empty and no children are added.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velsavan.bestdriver.ResourceIds;

public class ProgressBadgesView extends LinearLayout {
    public final static String CLASS_NAME = ProgressBadgesView.class.getCanonicalName();

    private ImageView[] badgeViews;
    private Paint badgePaint;
    private int badgeHorizontalSpacing, badgeVerticalSpacing;

    private int separatorResId;
    protected int[] normalDrawableIds;
    protected int[] highlightDrawableIds;

    private int[] badgeValues = new int[0];

    public ProgressBadgesView(Context context) {
        this(context, null);
    }

    public ProgressBadgesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.ProgressBadgesView, 0, 0);

            // Attribute indices follow the styleable array: 0 normal names, 1 highlight names, 2
            // separator drawable, 3 and 4 spacings, 5 badge values; -1 marks an absent reference.
            int normalId = a.getResourceId(0, -1);
            int highlightId = a.getResourceId(1, -1);
            separatorResId = a.getResourceId(2, -1);
            int badgesId = a.getResourceId(5, -1);
            badgeValues = this.getResources().getIntArray(badgesId);

            DisplayMetrics dMetrics = getContext().getResources().getDisplayMetrics();
            // Spacing attributes are plain integers scaled by screen density and truncated: 4 at
            // density 1.5 gives 6 px, and 3 at 1.5 gives 4 px because 4.5 is cut.
            badgeHorizontalSpacing = (int) (a.getInt(3, 0) * dMetrics.density);
            badgeVerticalSpacing = (int) (a.getInt(4, 0) * dMetrics.density);
            a.recycle();

            // A missing name array or separator aborts construction; this check comes after
            // badgeValues is already loaded and the TypedArray recycled.
            if (normalId < 0 || highlightId < 0 || separatorResId < 0) {
                throw new IllegalArgumentException("missing attributes");
            }
            loadDrawableIds(getResources().getStringArray(normalId), getResources().getStringArray(highlightId));
        }

        badgePaint = new Paint();
        badgePaint.setFilterBitmap(true);
        badgePaint.setAntiAlias(true);

        setOrientation(LinearLayout.VERTICAL);

        createBadgeViews();
    }

    /**
     * Both arrays are sized from their own inputs, but the loop runs over normalNames only, so
     * highlightNames must have at least as many entries as normalNames.
     */
    private void loadDrawableIds(String[] normalNames, String[] highlightNames) {
        normalDrawableIds = new int[normalNames.length];
        highlightDrawableIds = new int[highlightNames.length];

        for (int i=0; i != normalNames.length; i++) {
            // getIdentifier looks each name up as a drawable in the app's own package and yields 0
            // for a name it cannot find, so an unknown name leaves a zero id instead of failing.
            normalDrawableIds[i] = getResources().getIdentifier(normalNames[i], "drawable", getContext().getPackageName());
            highlightDrawableIds[i] = getResources().getIdentifier(highlightNames[i], "drawable", getContext().getPackageName());
        }
    }

    /**
     * Interleaves badges and separators: three values give badge0, sep0, badge1, sep1, badge2,
     * five children in all, with only the badges kept in badgeViews.
     */
    private void createBadgeViews() {
        badgeViews = new ImageView[badgeValues.length];

        for (int i=0; i!= badgeValues.length; i++) {
            ImageView v = new ImageView(this.getContext(), null);

            // Weight 1.0 on every badge splits leftover vertical space equally among badges, while
            // separators take only their own height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f);
            v.setLayoutParams(params);

            badgeViews[i] = v;
            addView(v);

                if (i < badgeValues.length-1) {
                    v = new ImageView(this.getContext(), null);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params2);
                    v.setImageResource(separatorResId);
                    // The tag "sep" plus the index of the badge above it lets a separator be found
                    // later with findViewWithTag.
                    v.setTag("sep"+i);
                    addView(v);
                }
        }
    }

    /**
     * Returns the same array instance held here, so changes made by a caller are seen by this
     * view.
     */
    public int[] getBadgeValues() {
        return badgeValues;
    }
}
