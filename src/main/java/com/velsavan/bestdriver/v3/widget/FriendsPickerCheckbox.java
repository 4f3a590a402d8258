/*
 * Checkbox that paints its own look: the alt_checkbox drawable stretched over the view plus a
 * centered text label. The label is "Cancel" in white when checked, otherwise "Reinvite" or
 * "Invite" in the gold title color depending on alreadyPlayer. setChecked and setAlreadyPlayer
 * both refresh it through updateLabel. The width is sized from "Reinvite" whatever the current
 * label is.
 */
package com.velsavan.bestdriver.v3.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.velsavan.bestdriver.R;

public class FriendsPickerCheckbox extends CheckBox {
    private Paint textPaint;
    private String label;
    private boolean alreadyPlayer = false;
    private Drawable buttonDrawable = getResources().getDrawable(R.drawable.alt_checkbox);

    public FriendsPickerCheckbox(Context context) {
        this(context, null);
    }

    public FriendsPickerCheckbox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FriendsPickerCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint = new Paint();
        // Only lasts until updateLabel, since setColor replaces the alpha along with the color.
        textPaint.setAlpha(0);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.odometer_green_miles_text_size));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT);
        updateLabel();
        setButtonDrawable(buttonDrawable);
        setWillNotDraw(false);
    }
    
    public void setChecked(boolean check) {
    	super.setChecked(check);
    	updateLabel();
    }
    
    public void setAlreadyPlayer(boolean ap) {
        this.alreadyPlayer = ap;
        updateLabel();
    }

    /**
     * When label is set, which updateLabel does during construction, the size comes from the
     * bounds of "Reinvite": bounds of 60 by 20 give 90 by 50, and a 200 by 40 spec still yields 90
     * by 50 because the width is capped by the spec and the height raised to it.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (label == null)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            Rect rect = new Rect();
            textPaint.getTextBounds("Reinvite", 0, 8, rect);
            int w = (int)(1.5f * (float)rect.width());
            int h = (int)(2.5f * (float)rect.height());
            setMeasuredDimension(Math.min(width, w), Math.max(height, h));
        }
    }

    private void updateLabel() {
        boolean checked = isChecked();
        if(checked) {
            label = "Cancel";
            // textPaint is still null when CompoundButton's constructor calls setChecked before
            // this class's fields are set; the updateLabel call in this constructor then applies
            // the color.
            if(textPaint != null)
                textPaint.setColor(getResources().getColor(android.R.color.white));
        } else {
            label = alreadyPlayer ? "Reinvite" : "Invite";
            if(textPaint != null)
                textPaint.setColor(getResources().getColor(R.color.gold_title_text_color));
        }
        invalidate();
    }

    /**
     * super.onDraw is not called, so the CheckBox's own button and text are not painted. The label
     * is centered with integer halves: a 50-pixel-high view and 20-pixel-high text put the
     * baseline at 35.
     */
    protected void onDraw(Canvas canvas) {
        canvas.save(31);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        buttonDrawable.setBounds(0, 0, w, getHeight());
        buttonDrawable.draw(canvas);
        canvas.restore();
        Rect rect = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), rect);
        float x = (w - rect.width()) / 2;
        float y = (getHeight() + rect.height()) / 2;
        canvas.drawText(label, x, y, textPaint);
    }
}
