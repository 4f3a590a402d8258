/*
 * A selectable tile in the tip switcher. It inflates an icon and an LED image, takes the icon and
 * both LED drawables from styled attributes, and holds a title, a content text and an integer tag
 * for its owner. When a touch is released on it, it marks itself selected and reports its tag to
 * the registered SwitcherSelectedListener. setLedActive swaps the LED between the on and off
 * drawables.
 */
package com.velsavan.bestdriver.v3.widget.summary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.ResourceIds.StyleableIds;

public class TipSwitcherItemView extends FrameLayout {

    private ImageView imageView;
    private ImageView ledView;
    private boolean ledActive;
    protected SwitcherSelectedListener listener;
    private String titleText;
    private String contentText;

    private Drawable ledOnDrawable;
    private Drawable ledOffDrawable;

    /**
     * Integer key reported to the listener. It is kept in this field, apart from the Object tag
     * that View stores.
     */
    protected int tag;

    public TipSwitcherItemView(Context context) {
        this(context, null);
    }

    public TipSwitcherItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipSwitcherItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tip_switcher_item, this);

        imageView = (ImageView) findViewById(R.id.switcher_item_image);
        ledView = (ImageView) findViewById(R.id.switcher_item_led);

        if (attrs != null) {

            // Attribute positions 0, 1 and 2 are read as the icon, LED-on and LED-off resources,
            // so the styleable must list them in that order.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.TipSwitcherItemView, defStyle, 0);

            int imageId = typedArray.getResourceId(0, -1);
            int ledOnId = typedArray.getResourceId(1, -1);
            int ledOffId = typedArray.getResourceId(2, -1);
            typedArray.recycle();

            // When built from XML without a positive icon resource, construction fails with an
            // exception.
            if (imageId > 0 && imageId > 0) {

                Drawable icon = getResources().getDrawable(imageId);
                imageView.setImageDrawable(icon);
                ledOffDrawable = getResources().getDrawable(ledOffId);
                ledOnDrawable = getResources().getDrawable(ledOnId);

                // Every tile starts with its LED off.
                setLedActive(false);

            } else {
                throw new IllegalArgumentException("missing image attributes");
            }
        }
    }

    public void setSwitcherSelectedListener(SwitcherSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Overloads View's setTag with an int parameter, so a call with an int argument lands here and
     * sets only the switcher key.
     */
    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getSwitcherTag() {
        return tag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLedActive(boolean active) {

        ledActive = active;

        if (ledActive) {
            ledView.setImageDrawable(ledOnDrawable);
        } else {
            ledView.setImageDrawable(ledOffDrawable);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        boolean consumed = false;
        // Only the release of a touch selects the tile. Returning true then takes that event from
        // the child images, while earlier events such as the press pass through untouched.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            setSelected(true);
            if (listener != null) {
                listener.onSwitcherSelected(tag);
            }
            consumed = true;
        }
        return consumed;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    /**
     * Implemented by TipSwitcherPanel, which uses the reported tag as an index into its tiles.
     */
    public static interface SwitcherSelectedListener {
        void onSwitcherSelected(int tag);
    }
}
