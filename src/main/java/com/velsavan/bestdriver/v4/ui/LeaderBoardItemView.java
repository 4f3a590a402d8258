/*
 * Draws one leaderboard entry as a custom ImageView. It shows an avatar bitmap framed by a white
 * rectangle, a badge overlapping the avatar's lower edge in the gap to its left, a filled circle
 * carrying the XML label, a direction arrow under the circle, and a shortened name with initials
 * beneath the avatar. bind copies a DriverEntry into fields, onMeasure derives every coordinate
 * from the measured width and the avatar bitmap, and onDraw only paints that cached geometry. The
 * layout steps share fields and depend on the order in which onMeasure calls them.
 */
package com.velsavan.bestdriver.v4.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.ResourceIds;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.model.drivers.VirtualDriver;
import com.velsavan.bestdriver.v4.b.DriverEntry;

import java.util.Locale;

public class LeaderBoardItemView extends ImageView {

    private Paint fillPaint;
    private Paint borderPaint;
    private int centerX;
    private int centerY;
    private int radius;
    private String name;
    private int accentColor;
    private int textColor;
    private Paint textPaint;
    private int textBaseline;
    private String label;
    private Paint labelPaint;
    private int labelY;
    private boolean highlighted;
    
    private VirtualDriver.PositionDirection direction = VirtualDriver.PositionDirection.neutral;
    private Path arrowPath;

    private BitmapDrawable avatar;
    private Rect avatarBounds = new Rect();
    private BitmapDrawable badge;
    private Rect badgeBounds = new Rect();
    private String initials;
    
    public LeaderBoardItemView(Context context) {
        this(context, null);
    }

    public LeaderBoardItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the label comes from XML (styleable index 0), and it stays null when the attribute is
     * absent. Paints are created on every construction path because both layout and drawing use
     * them.
     */
    public LeaderBoardItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(attrs !=null) { //from xml
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.LeaderBoardItemView,
                    defStyleAttr, 0);
            
            String labelText = styledAttributes.getString(0);
            if(labelText != null) {
                label = labelText;
            }   
            styledAttributes.recycle();
            
        }
        initPaints();
    }

    /**
     * Colours are read once from the shared config and cached. fillPaint paints both the circle
     * and the arrow, and labelPaint's text size is set later in computeBadgeBounds.
     */
    private void initPaints() {

        accentColor = SharedComponents.getConfigWrapper().getBackgroundColor();
        textColor = SharedComponents.getConfigWrapper().getForegroundColor();

        fillPaint = new Paint();
        fillPaint.setColor(accentColor);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(3f);
        fillPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setTextSize(30);
        textPaint.setColor(textColor);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(2);

        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(4);
        borderPaint.setStyle(Paint.Style.STROKE);
        
        labelPaint = new Paint();
        labelPaint.setTextSize(30);
        labelPaint.setColor(textColor);
        labelPaint.setAntiAlias(true);
        labelPaint.setDither(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setStrokeWidth(1);

    }

    /**
     * Rebuilds the arrow from the geometry of the last measure pass and only invalidates, so sizes
     * derived from the avatar refresh on the next measure.
     */
    public void bind(DriverEntry driverEntry) {

        highlighted = driverEntry.isCurrentUser();
        avatar = driverEntry.getBadge();
        badge = driverEntry.getIcon();
        setNameAndInitials(driverEntry.getName(), driverEntry.getTitle());
        direction = driverEntry.getDirection();
        
        buildDirectionArrow();
        
        invalidate();

    }

    /**
     * Initials become null when empty and are cut to two characters, so "ABC" becomes "AB". A name
     * is shortened only when its trimmed form is over 8 characters; shorter names stay exactly as
     * passed, untrimmed.
     */
    private void setNameAndInitials(String name, String initials) {
        this.name = name;

        this.initials = TextUtils.isEmpty(initials) ? null : initials;
        if(this.initials != null && this.initials.length() > 2) {
            this.initials = this.initials.substring(0, 2);
        }

        if(name != null) {

            String trimmedName = name.trim();
            int spaceIndex = trimmedName.indexOf(" ");
            if(trimmedName.length() > 8) {
                // With a space, keep the first word, and if that word is under 7 characters also
                // keep the space and the next letter, so "John Smithson" gives "John S". Here
                // spaceIndex + 2 is at most 8, which stays within the length.
                if (spaceIndex > 0) {
                    this.name = trimmedName.substring(0, spaceIndex);
                    if (spaceIndex < 7) {
                        this.name += trimmedName.substring(spaceIndex, spaceIndex + 2);
                    }else if(this.name.length() > 8) {
                        this.name = trimmedName.substring(0, 8).trim();
                    }
                } else {
                    // With no space the name is cut hard, so "Alexandria" becomes "Alexandr".
                    this.name = trimmedName.substring(0, 8);
                }
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height becomes padding plus 1.5 times the avatar height, leaving room for the badge
        // overhang and the name. Without an avatar, super's size stands.
        if(avatar != null) {
            int measuredHeight = (int) (1.5f * avatar.getBitmap().getHeight());
            setMeasuredDimension(getMeasuredWidth(), getPaddingTop()+getPaddingBottom()+measuredHeight);
        }
        
        // The radius is a sixth of the content width beside the avatar: width 600, no padding and
        // an avatar 200 wide give 400 / 6 = 66. The steps below need it and build on each other,
        // since badge bounds read avatarBounds and the arrow reads centerX, centerY, radius and
        // badgeBounds.top.
        radius = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (avatar == null ? 0 : avatar.getBitmap().getWidth()))/6;
        computeAvatarBounds();
        computeBadgeBounds();
        computeLayout();
        buildDirectionArrow();
    }

    private void computeLayout() {
        // With those numbers, 400 / 2 = 200, minus 132 is 68, halved is 34, and plus 66 gives
        // centerX 100, about 1.5 radii in.
        centerX = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (avatar == null ? 0 : avatar.getBitmap().getWidth()))/2;

        centerX = centerX - radius*2;

        centerX /= 2;
        centerX += radius;

        centerY = (int)(1.25f *radius);

        Rect bounds1 = new Rect();
        if(!TextUtils.isEmpty(label)) {
            textPaint.getTextBounds(label, 0, 1, bounds1);
        }

        // Ascent is negative, so subtracting half of descent + ascent lowers the baseline until
        // the label is vertically centred on centerY (82 for radius 66).
        textBaseline = (int) (centerY - (textPaint.descent() + textPaint.ascent()) / 2.0f);
        
    }

    private void computeAvatarBounds() {
        
        avatarBounds = new Rect();
        if(avatar != null) {
            avatarBounds.left = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - avatar.getBitmap().getWidth())/2;
            avatarBounds.right = avatarBounds.left + avatar.getBitmap().getWidth();
            avatarBounds.top = getPaddingTop();
            avatarBounds.bottom = avatarBounds.top + avatar.getBitmap().getHeight();
        }

        
    }

    /**
     * The badge is centred in the gap left of the avatar and overlaps the avatar's bottom edge by
     * half its height. A missing badge is laid out at the default drawable's size, which keeps the
     * name's size and position unchanged. With no avatar, the bounds stay empty and labelPaint and
     * labelY keep their old values.
     */
    private void computeBadgeBounds() {
        badgeBounds = new Rect();
        if(badge == null && avatar != null) { //lay out using the size of the default bmw drawable
            BitmapDrawable bmwDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bmw);
            badgeBounds.left = (avatarBounds.left - getPaddingLeft() - bmwDrawable.getBitmap().getWidth())/2;
            badgeBounds.right = badgeBounds.left + bmwDrawable.getBitmap().getWidth();

            badgeBounds.top = getPaddingTop() + avatar.getBitmap().getHeight() - bmwDrawable.getBitmap().getHeight()/2;
            badgeBounds.bottom = badgeBounds.top + bmwDrawable.getBitmap().getHeight();

            // Name size is 65% of the space from the badge bottom to the bottom padding. For
            // example, height 300, no padding, an avatar 200 high and a badge 40 high give top
            // 180, bottom 220, space 80 and size 52.
            labelPaint.setTextSize((getMeasuredHeight()-badgeBounds.bottom-getPaddingBottom())*0.65f);
            // The baseline is the content bottom lifted by half the text's ascent-to-descent
            // height.
            labelY = (int) (badgeBounds.bottom + (getMeasuredHeight()-badgeBounds.bottom-getPaddingBottom()) + (labelPaint.descent() + labelPaint.ascent()) / 2.0f);
            
        }else {
            if(avatar != null) {
                badgeBounds.left = (avatarBounds.left - getPaddingLeft() - badge.getBitmap().getWidth())/2;
                badgeBounds.right = badgeBounds.left + badge.getBitmap().getWidth();

                badgeBounds.top = getPaddingTop() + avatar.getBitmap().getHeight() - badge.getBitmap().getHeight()/2;
                badgeBounds.bottom = badgeBounds.top + badge.getBitmap().getHeight();

                labelPaint.setTextSize((getMeasuredHeight()-badgeBounds.bottom-getPaddingBottom())*0.65f);
                labelY = (int) (badgeBounds.bottom + (getMeasuredHeight()-badgeBounds.bottom-getPaddingBottom()) + (labelPaint.descent() + labelPaint.ascent()) / 2.0f);
            }
        }
    }

    /**
     * With those numbers, startingY is (180 - 82 + 66) / 2 + 66 = 148. Up and down are triangles
     * one radius wide and tall, centred there; neutral is a bar one radius wide and two fillPaint
     * strokes (6 px) tall.
     */
    private void buildDirectionArrow() {
        
        arrowPath =  new Path();
        
        int arrowSize = radius;
        int startingX = centerX;
        int startingY = (badgeBounds.top-centerY + radius)/2 + radius;
        
        switch (direction) {
            case neutral:
                arrowPath.moveTo(startingX-arrowSize/2, startingY);
                arrowPath.lineTo(startingX+arrowSize/2, startingY);
                arrowPath.lineTo(startingX+arrowSize/2, startingY + fillPaint.getStrokeWidth()*2);
                arrowPath.lineTo(startingX-arrowSize/2, startingY + fillPaint.getStrokeWidth()*2);
                arrowPath.lineTo(startingX-arrowSize/2, startingY);
                break;
            case up:
                
                arrowPath.moveTo(startingX, startingY - arrowSize/2);
                arrowPath.lineTo(startingX+arrowSize/2, startingY + arrowSize/2);
                arrowPath.lineTo(startingX-arrowSize/2, startingY + arrowSize/2);
                arrowPath.lineTo(startingX, startingY - arrowSize/2);
                break;
            case down:
               
                arrowPath.moveTo(startingX-arrowSize/2, startingY - arrowSize/2);
                arrowPath.lineTo(startingX+arrowSize/2, startingY - arrowSize/2);
                arrowPath.lineTo(startingX, startingY + arrowSize/2);
                arrowPath.lineTo(startingX-arrowSize/2, startingY - arrowSize/2);
                break;
        }
        
    }

    private void drawName(Canvas canvas) {

        if(name != null) {
            
            String text = name;
            if(initials != null) {
                // Locale.US keeps the upper-casing independent of the device language, giving for
                // example "John S | AB".
                text += " | " + initials.toUpperCase(Locale.US);
            }

            // labelPaint is shared, so its colour is set on every draw; the current user's name
            // uses the accent colour.
            if(highlighted) {
                labelPaint.setColor(accentColor);
            }else {
                labelPaint.setColor(textColor);
            }
            
            canvas.drawText(String.valueOf(text), avatarBounds.left + avatarBounds.width()/2, labelY, labelPaint);

        }
        
    }

    private void drawBadge(Canvas canvas) {

        if(badge != null) {
            badge.setBounds(badgeBounds);
            badge.draw(canvas);
        }
        
    }

    /**
     * Later draws cover earlier ones: the border goes over the avatar, and the label text comes
     * after the filled circle so it stays visible.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(avatar != null) {
            avatar.setBounds(avatarBounds);
            avatar.draw(canvas);
        }
        canvas.drawRect(avatarBounds, borderPaint);
        
        drawBadge(canvas);
        
        canvas.drawPath(arrowPath, fillPaint);

        canvas.drawCircle(centerX, centerY, radius, fillPaint);

        canvas.drawText(String.valueOf(label), centerX, textBaseline, textPaint);

        drawName(canvas);

    }
}
