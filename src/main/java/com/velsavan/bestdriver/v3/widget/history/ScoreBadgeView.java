/*
 * Draws a trip history badge: for the driver role the score number is painted centred over the
 * badge background image, and for other roles a passenger background is shown with a per-role
 * vehicle icon drawn above the centre. setScore stores the role and the text, picks the images,
 * then asks for a redraw, which onDraw carries out.
 */
package com.velsavan.bestdriver.v3.widget.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pririvia.v3.model.BaseTripData.UserRole;
import com.velsavan.bestdriver.R;

public class ScoreBadgeView extends ImageView {
	
	/**
	 * Only a positive score replaces this, so a later call with zero or less keeps showing the
	 * previous number.
	 */
	private String scoreText;
	/**
	 * Shared by every onDraw call and set up once in the constructor with the bold green score
	 * style.
	 */
	private Paint paint;
	private UserRole role = UserRole.driver;
	/**
	 * Set only for the roles listed in the switch in updateIcon; any other non-driver role keeps
	 * whatever icon was set before, and when that is null nothing is drawn over the background.
	 */
	private Drawable roleIcon;
	
	public ScoreBadgeView(Context context) {
		this(context, null);
	}
	
	public ScoreBadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ScoreBadgeView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		
		paint = new Paint();
		
		paint.setTextSize(getResources().getDimension(R.dimen.history_score_text_size));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.green_text_color));
		
		// Seeds the score with 30 so scoreText is not null before the first draw.
		setScore(30, UserRole.driver);
	}
	
	public void setScore(int score, UserRole role) {
		this.role = role;
		
		if (score > 0) {
			scoreText = String.valueOf(score);
		}

		updateIcon();
		invalidate();
	}
	
	private void updateIcon() {
		if (role == UserRole.driver) {
			setImageResource(R.drawable.trip_score_bg);
		} else {
			setImageResource(R.drawable.history_passenger);
		}
			
		switch (role) {
			case train:	roleIcon = getContext().getResources().getDrawable(R.drawable.train); break;
			case taxi: roleIcon = getContext().getResources().getDrawable(R.drawable.taxi); break;
			case bus: roleIcon = getContext().getResources().getDrawable(R.drawable.bus); break;
			case boat: roleIcon = getContext().getResources().getDrawable(R.drawable.boat); break;
			case airplain: roleIcon = getContext().getResources().getDrawable(R.drawable.airplane); break;
			case other_vehicle: roleIcon = getContext().getResources().getDrawable(R.drawable.other_vehicle); break;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect bounds = new Rect();
		getDrawingRect(bounds);
		
		// The baseline is half the height minus the average of ascent (negative) and descent,
		// which centres the glyphs vertically; with height 100, ascent -30 and descent 8, y = 50 +
		// 11 = 61. For x, a width of 100 and text 40 wide give 30.
		if (role == UserRole.driver) {
			//draw driver score inside badge
			float y = 
				(bounds.height() / 2f) 
				-  (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2;

			float x = (bounds.width() - paint.measureText(scoreText)) / 2;

			canvas.drawText(scoreText, x, y, paint);
		} else if (roleIcon != null) {
			int width = roleIcon.getIntrinsicWidth();
			int height = roleIcon.getIntrinsicHeight();

			int left = bounds.left + (bounds.width() - width) / 2;
			// The icon's bottom edge sits at the vertical centre, so the icon is drawn in the
			// upper half of the view.
			int top = bounds.height() / 2 - height;

			roleIcon.setBounds(left, top, left + width, top + height);
			roleIcon.draw(canvas);
		}
	}
}
