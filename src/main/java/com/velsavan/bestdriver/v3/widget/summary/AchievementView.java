/*
 * Draws a miles badge: an image button whose drawable is overlaid in onDraw with a bold text label
 * centred in the view, unless achievement mode is on, when only the image shows. setMiles builds
 * the label and leaves achievement mode, while setInAchievementMode changes only the flag, so the
 * order of these calls decides what is drawn.
 */
package com.velsavan.bestdriver.v3.widget.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.velsavan.bestdriver.R;

public class AchievementView extends ImageButton {

    private boolean inAchievementMode;
    private String milesText;
    private Paint paint;

    public AchievementView(Context context) {
        this(context, null);
    }

    public AchievementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AchievementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
        paint.setTextSize(getResources().getDimension(R.dimen.odometer_green_miles_text_size));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.green_text_color));

        setImageDrawable(getResources().getDrawable(R.drawable.safety_miles_default));
        // Starts the label at "+1".
        setMiles(1);
    }

    public void setMiles(int miles) {
        if (miles > 0) {
            // For 12 the label becomes "+12", and getMiles strips the sign back to "12".
            milesText = "+".concat(String.valueOf(miles));
            inAchievementMode = false;
        } else {
            // Zero or negative shows a dash placeholder, and achievement mode is left as it was.
            milesText = "---";
        }
    }

    public String getMiles() {
        return milesText.substring(1);
    }

    public void setInAchievementMode(boolean inMode) {
        inAchievementMode = inMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!inAchievementMode) {

            // Example: a 100px-high view with ascent -30 and descent 8 puts the baseline at (100 -
            // 8 + 30) / 2 = 61.
            Rect rect = new Rect();
            getDrawingRect(rect);

            // Used as the text baseline, placed so the glyphs sit vertically centred.
            float yPos = (rect.height() - paint.descent() - paint.ascent()) / 2;
            float measure = paint.measureText(milesText);
            float totalWidth = rect.width();
            // A 200px-wide view and 50px of text give x = 75, centring the label.
            float xPos = (totalWidth - measure) / 2;
            canvas.drawText(milesText, xPos, yPos, paint);
        }
    }
}
