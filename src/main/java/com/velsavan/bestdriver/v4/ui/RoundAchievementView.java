/*
 * Draws an achievement icon inside a progress ring. The ring is made of a background disc, a pie
 * wedge in the config colour sweeping clockwise from the top, and an inner disc that hides the
 * wedge's centre, with the value text drawn over the icon. The view must come from XML, which
 * supplies the icon, the display type and the thresholds. setValue formats the text for the
 * display type and turns the value into a fraction across the threshold segments, while onMeasure
 * fixes the icon bounds and radii that drawing uses.
 */
package com.velsavan.bestdriver.v4.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.velsavan.bestdriver.ResourceIds;
import com.velsavan.bestdriver.app.SharedComponents;

import java.util.Locale;

public class RoundAchievementView extends View {

    /**
     * Shown until setValue replaces it.
     */
    private float progress = .83f;
    private int trackColor;
    private int progressColor;
    private Paint arcPaint;
    private int backgroundColor;
    private float innerRadius;
    private float outerRadius;
    private int innerColor;
    private BitmapDrawable icon;
    private Rect bounds = new Rect();
    private RectF arcBounds = new RectF();

    private Paint textPaint;
    private int displayType;
    private int[] thresholds;
    private String valueText;

    public RoundAchievementView(Context context) {        
        this(context, null);
    }
    public RoundAchievementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Without attributes the constructor throws, so the view exists only when inflated from XML.
     * Index 1 holds an integer resource id for the display type, and index 2 holds an int-array
     * resource id for the thresholds.
     */
    public RoundAchievementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(attrs !=null) { //from xml
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.RoundAchievementView,
                    defStyleAttr, 0);

            icon = (BitmapDrawable) getResources().getDrawable(styledAttributes.getResourceId(0, -1));
            int displayTypeInt = styledAttributes.getResourceId(1,-1);
            displayType = getResources().getInteger(displayTypeInt);
            
            int thresholdsArrId = styledAttributes.getResourceId(2,-1);
            thresholds = getResources().getIntArray(thresholdsArrId);
            styledAttributes.recycle();
            
            initPaints();

        }else {
            throw new IllegalArgumentException("missing attributes");
        }
    }

    /**
     * Type 1 keeps one decimal with a dot separator, so 12.345 becomes "12.3"; types 2 and 3
     * truncate toward zero, so 12.9 becomes "12". Any other type leaves valueText unchanged.
     * Nothing is invalidated here, so the new value appears on the next draw.
     */
    public void setValue(float value) {
        
        switch (displayType) {
            case 1: //amount
                valueText = String.format(Locale.US, "%.1f", value);
                break;
            case 2: //miles
                valueText = String.valueOf((int) value);
                break;
            case 3:
                valueText = String.valueOf((int) value);
                break;
        }
        
        updateProgress(value);
        
    }

    private void initPaints() {

        trackColor = 0xff56391d;
        innerColor = 0xff222326;
        backgroundColor = 0xff000000;
        progressColor = SharedComponents.getConfigWrapper().getBackgroundColor();

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arcPaint.setStrokeWidth(3f);
        arcPaint.setAntiAlias(true);
        
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(trackColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is 1.5 times the icon height, ignoring the height spec and padding, and the icon
        // is centred in the measured box.
        int measuredHeight = (int) (1.5f * icon.getBitmap().getHeight());
        setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        
        bounds.left = (getMeasuredWidth() - icon.getBitmap().getWidth())/2;
        bounds.right = bounds.left + icon.getBitmap().getWidth();
        bounds.top = (getMeasuredHeight() - icon.getBitmap().getHeight()) / 2;
        bounds.bottom = bounds.top + icon.getBitmap().getHeight();
        

        // The halving is integer division done before the 1.15 factor. A 100 x 80 icon gives
        // innerRadius 57.5 and outerRadius 69, so the ring is a fifth of the inner radius thick.
        innerRadius = Math.max(icon.getBitmap().getWidth(), icon.getBitmap().getHeight())/2*1.15f;
        outerRadius = innerRadius *1.2f;
    }

    /**
     * The order matters. First comes the background disc, then a wedge from 270 degrees (twelve
     * o'clock) sweeping clockwise by 360 * progress with its centre filled, then the inner disc,
     * which covers all but the outer band.
     */
    private void drawRing(Canvas canvas) {

        int centerX = getMeasuredWidth()/2;
        int centerY = getMeasuredHeight()/2;
        
        arcPaint.setColor(backgroundColor);
        canvas.drawCircle(centerX, centerY, outerRadius, arcPaint);
        
        arcBounds.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);

        arcPaint.setColor(progressColor);
        canvas.drawArc(arcBounds, 270, 360*progress, true, arcPaint);

        arcPaint.setColor(innerColor);
        canvas.drawCircle(centerX, centerY, innerRadius, arcPaint);
        
    }

    private void drawLabel(Canvas canvas) {

        switch (displayType) {
            case 1: //amount
                
                // Amount text is sized to 60% of the icon width and centred on the icon.
                float maxWidth = 0.6f*icon.getBitmap().getWidth();
                
                String amountString = "$"+valueText;
                int textSize = measureTextSize(amountString, maxWidth, 0);
                textPaint.setTextSize(textSize);
                canvas.drawText(amountString, bounds.left + bounds.width()/2, 
                        bounds.height()/2+ bounds.top - (textPaint.descent() + textPaint.ascent()) / 2.0f, textPaint);
                
                break;
            case 2: //miles
                
                // Miles layout uses a 19-unit grid over the icon. Each line's width is capped at
                // 11/19 of the icon width and its height at 5/19 of the icon height. The number's
                // top sits at 4/19 and the word's bottom at 14/19.
                maxWidth = (float) ((float) 11/ (float) 19 *icon.getBitmap().getWidth());
                
                int valueTextSize = measureTextSize(valueText, maxWidth, (float) (10f/ (float) 19*bounds.height())/2);
                int milesTextSize = measureTextSize("Miles", maxWidth, (float) (10f/ (float) 19*bounds.height())/2);

                int textHeight;
                Rect textBounds = new Rect();
                
                textPaint.setTextSize(valueTextSize);
                textPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);
                textHeight = textBounds.height();
                canvas.drawText(valueText, bounds.width()/2+bounds.left, 
                        (float) (4f/19f*bounds.height()) + bounds.top + textHeight/2 - (textPaint.descent() + textPaint.ascent()) / 2.0f, textPaint);
                
                textPaint.setTextSize(milesTextSize);
                textPaint.getTextBounds("Miles", 0, "Miles".length(), textBounds);
                textHeight = textBounds.height();
                canvas.drawText("Miles", bounds.width()/2+bounds.left, 
                        (float) (14f/19f*bounds.height()) + bounds.top - textHeight/2 - (textPaint.descent() + textPaint.ascent()) / 2.0f, textPaint);
                
                break;
            case 3:
                
                // Type 3 caps the width at 20% of the icon and puts the text's top at 20% of the
                // icon height.
                maxWidth = 0.2f*icon.getBitmap().getWidth();

                textSize = measureTextSize(valueText, maxWidth, 0);

                textBounds = new Rect();
                textPaint.setTextSize(textSize);
                textPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);
                textHeight = textBounds.height();
                
                canvas.drawText(valueText, bounds.width()/2+bounds.left, 
                        (float) (0.2f*bounds.height()) + bounds.top + textHeight/2 - (textPaint.descent() + textPaint.ascent()) / 2.0f, textPaint);
                 break;
        } 
    }

    /**
     * Grows the size from 1 until the measured width reaches maxWidth, or, when maxHeight is
     * positive, until the bounds height reaches maxHeight. It returns the first size that meets
     * the limit, so the text may be one step over it. The separate Paint leaves textPaint
     * untouched.
     */
    private int measureTextSize(String text, float maxWidth, float maxHeight) {

        Paint measurePaint = new Paint();
        Rect bounds = new Rect();

        int textSize = 0;

        do {
            textSize++;
            measurePaint.setTextSize(textSize);
            
            if(maxHeight > 0) {
                measurePaint.getTextBounds(text, 0, text.length(), bounds);
                if(bounds.height() >= maxHeight) {
                    return textSize;
                }
            }
            
        }while (measurePaint.measureText(text) < maxWidth);

        return textSize;
    }

    /**
     * The ring goes first so the icon sits over the inner disc and the label over the icon.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawRing(canvas);

        icon.setBounds(bounds);
        icon.draw(canvas);

        drawLabel(canvas);
        
    }

    /**
     * Thresholds are padded with 0 in front and Integer.MAX_VALUE behind, and each segment gets an
     * equal share of the ring. With {10, 50, 100}, value 30 passes one threshold, so ((30 - 10) /
     * 40 + 1) / 3 = 0.5, and value 5 gives 0.5 / 3 ≈ 0.17. Once every threshold is reached,
     * progress is pinned to 1, which also covers an empty array.
     */
    private void updateProgress(float value) {
        
        //build value ranges
        int[] thresholds = new int[this.thresholds.length+2];
        thresholds[0] = 0;
        System.arraycopy(this.thresholds, 0, thresholds, 1, this.thresholds.length);
        thresholds[thresholds.length-1] = Integer.MAX_VALUE;
        
        float completedThresholdProgress = (float) 1/(float) this.thresholds.length;
        
        //compute overall progress
        int reachedThresholds = countThresholdsBelow(value);
        float progress = ((((value-thresholds[reachedThresholds])/(float)(thresholds[reachedThresholds+1]-thresholds[reachedThresholds]))) + reachedThresholds) * completedThresholdProgress;
        
        this.progress = reachedThresholds != this.thresholds.length ? progress: 1;
    }

    /**
     * Counts thresholds at or below value; the count matches the segment index only when the array
     * is ascending.
     */
    private int countThresholdsBelow(float value) {

        int result = 0;
        for(int threshold : thresholds) {
            if(threshold <= value) {
                result++;
            }
        }
        return result;
    }
}
