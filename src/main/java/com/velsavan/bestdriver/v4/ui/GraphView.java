/*
 * Draws a 30-slot sprint chart over an image view: a background panel, day labels, one gradient
 * bar per daily score filled up to that score, axes, grid lines at 40 and 70, an end icon, a
 * progress strip with a marker icon up to the current day, an average line and a goal marker.
 * setData stores a SprintShortData and resets barWidth to -1, which makes the next onMeasure
 * recompute sizes and the goal marker path. onDraw then paints in a fixed order, so later layers
 * sit on top. Colors come from colorForScore, using thresholds and colors read from XML
 * attributes.
 */
package com.velsavan.bestdriver.v4.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.ResourceIds;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v4.b.SprintShortData;

public class GraphView extends ImageView
{
	public static final String TAG = GraphView.class.getCanonicalName();
	private int accentColor = 0xff00cc00;
	private int gridColor = 0xff333333;

	/**
	 * Holds zeros until setData; the number of bar slots and the bar width both follow this
	 * array's length.
	 */
	private int[] dailyScores = new int[30];
	private Rect barBounds = new Rect();
	private Rect baselineBounds = new Rect();

	/**
	 * -1 marks the geometry as stale; onMeasure recomputes it only while this is negative.
	 */
	private int barWidth = -1;
	private int barGap;
	private int plotHeight = -1;
	private int graphLeft;
	private int graphRight;
	private int currentY;
	private int averageY;

	private Paint barFillPaint;
	private Paint backgroundPaint;
	private Paint scorePaint;
	private Paint textPaint;
	private Paint axisPaint;
	private Paint markerPaint;
	private Paint gridPaint;

	private int markerRadius;
	private Path markerPath;

	/**
	 * Holds the goal score from setData, not a daily score; it places and labels the right-edge
	 * marker.
	 */
	private int currentScore;
	private int averageScore;

	private GradientDrawable progressGradient;
	private BitmapDrawable endIcon;
	private BitmapDrawable markerIcon;
	private int currentDay;
	private int iconHeight;
	/**
	 * True when the data has no positive score, which suppresses the average line.
	 */
	private boolean hideAverage;
	private int backgroundColor;
	private int goodThreshold;
	private int midThreshold;
	private int highThreshold;
	private int lowColor;
	private int midColor;
	private int highColor;
	private GradientDrawable barGradient;
	private GradientDrawable activeBarGradient;


	public GraphView(final Context context)
	{
		this(context, null);
	}

	public GraphView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public GraphView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		final Resources resources = getResources();

		getResources().getColor(R.color.graph_item_gradient_active_color);
		getResources().getColor(R.color.graph_item_gradient_color);

		// Attributes are required; the one-argument constructor passes null and so always throws
		// here.
		if (attrs == null)
		{
			throw new IllegalArgumentException("missing attributes");
		}
		// Each index holds a resource id: 0–2 the low, mid and high colors, 3–5 the thresholds, 6
		// and 7 the active and normal bar colors, 8 the progress drawable, 9 the background, 10
		// the end icon and 11 the marker icon. A missing attribute yields -1, which the resource
		// lookups reject.
		final TypedArray arr = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.GraphView, defStyle, 0);
		final int bar_color = resources.getColor(arr.getResourceId(7, -1));
		final int active_bar_color = resources.getColor(arr.getResourceId(6, -1));
		this.progressGradient = (GradientDrawable) resources.getDrawable(arr.getResourceId(8, -1));
		arr.getResourceId(6, -1);

		this.endIcon = (BitmapDrawable) resources.getDrawable(arr.getResourceId(10, -1));
		// The end icon's bitmap height later fixes the view's content height in onMeasure.
		this.iconHeight = endIcon.getBitmap().getHeight();

		this.markerIcon = (BitmapDrawable) resources.getDrawable(arr.getResourceId(11, -1));

		this.goodThreshold = resources.getInteger(arr.getResourceId(3, -1));
		this.midThreshold = resources.getInteger(arr.getResourceId(4, -1));
		this.highThreshold = resources.getInteger(arr.getResourceId(5, -1));
		this.lowColor = resources.getColor(arr.getResourceId(0, -1));
		this.midColor = resources.getColor(arr.getResourceId(1, -1));
		this.highColor = resources.getColor(arr.getResourceId(2, -1));
		this.backgroundColor = resources.getColor(arr.getResourceId(9, -1));
		arr.recycle();

		barFillPaint = new Paint();
		barFillPaint.setStrokeWidth(5);
		barFillPaint.setStyle(Style.FILL);

		axisPaint = new Paint();
		axisPaint.setStrokeWidth(2.0f);
		axisPaint.setStyle(Style.STROKE);
		axisPaint.setColor(0xff606061);

		markerPaint = new Paint();
		markerPaint.setStrokeWidth(7);
		markerPaint.setColor(accentColor);
		markerPaint.setStyle(Style.FILL_AND_STROKE);
		markerPaint.setAntiAlias(true);
		markerPaint.setDither(true);

		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Style.FILL_AND_STROKE);
		backgroundPaint.setColor(backgroundColor);

		scorePaint = new Paint();
		scorePaint.setStrokeWidth(3);
		scorePaint.setColor(accentColor);
		scorePaint.setStyle(Style.STROKE);
		scorePaint.setAntiAlias(true);
		scorePaint.setDither(true);

		textPaint = new Paint();
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(2.0f);
		textPaint.setColor(0xffffffff);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setStyle(Style.FILL_AND_STROKE);

		gridPaint = new Paint();
		gridPaint.setColor(gridColor);
		gridPaint.setStyle(Style.FILL);

		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The progress strip runs from the configured background color at its right end to a copy
		// with half the saturation at its left, so saturation 0.8 becomes 0.4; colorToHSV
		// overwrites the array's starting values.
		int color = SharedComponents.getConfigWrapper().getBackgroundColor();
		final float hsv[] = {1.0f, 0.5F, 1.0f};
		Color.colorToHSV(color, hsv);
		hsv[1] *= 0.5;

		final int[] progressArr = {color, Color.HSVToColor(hsv)};
		this.progressGradient = new GradientDrawable(Orientation.RIGHT_LEFT, progressArr);

		// Each bar gradient fades from its color at the top to a darker version below, with
		// saturation doubled and brightness times 0.65, so brightness 1.0 becomes 0.65.
		Color.colorToHSV(bar_color, hsv);
		hsv[1] *= 2.0F;
		hsv[2] *= 0.65F;
		this.barGradient = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{bar_color, Color.HSVToColor(hsv)});
		Color.colorToHSV(active_bar_color, hsv);
		hsv[1] *= 2.0F;
		hsv[2] *= 0.65F;
		final int active_bar_colors[] = {active_bar_color, Color.HSVToColor(hsv)};
		this.activeBarGradient = new GradientDrawable(Orientation.TOP_BOTTOM, active_bar_colors);
	}

	public void setData(final SprintShortData data)
	{
		this.dailyScores = data.getDailyScores();
		this.currentScore = data.getGoalScore();
		this.currentDay = data.getCurrentDay();
		this.averageScore = data.getAvgScore();
		this.hideAverage = data.isEmpty();
		// The goal marker's y is set in onMeasure, so new data is measured again.
		this.barWidth = -1;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width stays as measured; height is always the end icon's height plus vertical padding.
		setMeasuredDimension(getMeasuredWidth(), iconHeight + getPaddingBottom() + getPaddingTop());

		barBounds.left = 0;
		barBounds.right = 0;
		barBounds.top = 0;
		barBounds.bottom = 0;
		// barWidth is -1 at first and after setData, so geometry, including the goal marker's y,
		// is computed on the first measure after new data.
		if (barWidth < 0)
		{
			final int tmpWidth = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
			barGap = 3;
			// Gaps sit only between bars: a content width of 300 gives (300 - 3 * 29) / 30 = 7
			// pixels per bar after integer division.
			barWidth = (tmpWidth - barGap * (dailyScores.length - 1)) / dailyScores.length;
			plotHeight = (getMeasuredHeight()) - getPaddingBottom() - getPaddingTop();
			graphLeft = getPaddingLeft();
			graphRight = getMeasuredWidth() - getPaddingRight();
			// Marker radius and text size scale with bar width, so a 7-pixel bar gives radius 7
			// and 8.75-pixel text.
			markerRadius = barWidth;
			textPaint.setTextSize(1.25F * markerRadius);
			// Score 100 maps to the top of the plot and 0 to the bottom: a plot height of 200 and
			// a goal of 80 give a y 40 pixels below the top padding.
			currentY = (int) (plotHeight * ((100 - currentScore) / 100.0f)) + getPaddingTop();
			markerPath = new Path();
			markerPath.setFillType(Path.FillType.EVEN_ODD);
			// Builds a left-pointing triangle whose tip is 1.5 radii left of the right edge and
			// whose base spans 0.7 radii above and below the goal's y at the right edge.
			markerPath.moveTo(graphRight - 1.5F * markerRadius, currentY);
			markerPath.lineTo(graphRight, currentY - 0.7F * markerRadius);
			markerPath.lineTo(graphRight, currentY + 0.7F * markerRadius);
			markerPath.lineTo(graphRight - 1.5F * markerRadius, currentY);
			markerPath.close();
		}
	}

	private void layoutBar(final int i)
	{
		// onDraw passes index + 1, so the first day's bar starts one slot of bar plus gap to the
		// right of the left padding.
		final int barStartX = getPaddingLeft() + barGap * i + barWidth * i;
		barBounds.left = barStartX;
		barBounds.top = (int) (getPaddingTop() + axisPaint.getStrokeWidth());
		barBounds.bottom = getMeasuredHeight() - getPaddingBottom();
		barBounds.right = barBounds.left + barWidth;
	}

	private void layoutBaseline()
	{
		// Lays out a strip one bar width tall whose bottom lies half an axis stroke below the
		// bottom axis.
		baselineBounds.left = getPaddingLeft() - ((int) axisPaint.getStrokeWidth()) / 2;
		baselineBounds.top = getMeasuredHeight() - getPaddingBottom() + ((int) axisPaint.getStrokeWidth()) / 2 - barWidth;
		baselineBounds.right = getMeasuredWidth() - getPaddingRight();
		baselineBounds.bottom = getMeasuredHeight() - getPaddingBottom() + ((int) axisPaint.getStrokeWidth()) / 2;
	}

	private void drawProgress(final Canvas canvas)
	{
		canvas.save();
		layoutBaseline();
		// Each day gets a thirtieth of the content width, rounded down, so a content width of 300
		// on day 12 clips to 10 * 12 = 120 pixels.
		canvas.clipRect(baselineBounds.left, baselineBounds.top,
				baselineBounds.left + ((getMeasuredWidth() - getPaddingRight() - getPaddingLeft()) / 30) * currentDay, baselineBounds.bottom
		);
		progressGradient.setCornerRadius(9.0F);
		progressGradient.setBounds(baselineBounds);
		// The second bounds limit the gradient to the elapsed days, so its full color range spans
		// only them.
		progressGradient.setBounds(baselineBounds.left, baselineBounds.top,
				baselineBounds.left + ((getMeasuredWidth() - getPaddingRight() - getPaddingLeft()) / 30) * currentDay, baselineBounds.bottom
		);
		progressGradient.draw(canvas);
		canvas.restore();
		final int height = markerIcon.getBitmap().getHeight();
		final int width = markerIcon.getBitmap().getWidth();
		final int widthPadding = width / 6;
		final int tmp2 = (getMeasuredWidth() - getPaddingRight() - getPaddingLeft()) / 30;
		final int tmp3 = getPaddingLeft() + tmp2 * currentDay;
		// The marker icon sits at the end of the progress strip but never past the right padding;
		// only when it is not pushed back is it also shifted left by a sixth of its width.
		int x = Math.min(tmp3, getMeasuredWidth() - getPaddingRight() - width);
		if (x < getMeasuredWidth() - getPaddingRight() - width)
		{
			x -= widthPadding;
		}
		markerIcon.setBounds(x, getMeasuredHeight() - getPaddingBottom() - height + ((int) axisPaint.getStrokeWidth()), x + width,
				getMeasuredHeight() - getPaddingBottom() + ((int) axisPaint.getStrokeWidth())
		);
		markerIcon.draw(canvas);
	}

	private void drawBar(final int hand, final float score, final Canvas canvas, final boolean isLast)
	{
		canvas.save();
		final GradientDrawable grad = isLast ? activeBarGradient : barGradient;
		layoutBar(hand);
		// Clipping keeps only the lower part of the bar: a score of 0.75 on a 200-pixel bar hides
		// the top 50 pixels of the gradient.
		canvas.clipRect(barBounds.left, barBounds.top + barBounds.height() * (1.0F - score), barBounds.right, barBounds.bottom);
		grad.setBounds(barBounds);
		grad.draw(canvas);
		barFillPaint.setColor(colorForScore((int) (100 * score)));
		// The line traces the clip's top edge, capping the visible bar in the score's color.
		canvas.drawLine(canvas.getClipBounds().left, canvas.getClipBounds().top, canvas.getClipBounds().right, canvas.getClipBounds().top, barFillPaint);
		canvas.restore();
	}

	private void drawScoreMarker(final Canvas canvas)
	{
		scorePaint.setColor(colorForScore(currentScore));
		scorePaint.setStyle(Style.FILL_AND_STROKE);
		canvas.drawPath(markerPath, scorePaint);

		scorePaint.setStyle(Style.STROKE);
		// The circle is first filled with the grid color, which covers the lines and triangle
		// drawn earlier, then outlined in the goal's color.
		canvas.drawCircle(graphRight, currentY, markerRadius, gridPaint);
		canvas.drawCircle(graphRight, currentY, markerRadius, scorePaint);
		textPaint.setColor(Color.WHITE);
		// The baseline moves down half a radius, less half the font metrics' bottom, to center the
		// number on the circle.
		canvas.drawText(String.valueOf(currentScore), graphRight, currentY + (markerRadius) / 2 - textPaint.getFontMetrics().bottom / 2.0F, textPaint);
	}

	private void drawAverageLine(final Canvas canvas)
	{
		if (!hideAverage)
		{
			// This is recomputed on every draw with the same mapping as the goal marker: an
			// average of 60 on a 200-pixel plot lies 80 pixels below the top padding.
			averageY = (int) (plotHeight * ((100 - averageScore) / 100.0f)) + getPaddingTop();
			scorePaint.setColor(colorForScore(averageScore));
			canvas.drawLine(graphLeft, averageY, getMeasuredWidth() - getPaddingRight(), averageY, scorePaint);
			markerPaint.setColor(colorForScore(averageScore));
			canvas.drawCircle(graphLeft, averageY, markerRadius, markerPaint);
			// The number is grey only for averages in the mid band, from midThreshold up to but
			// not including highThreshold; averages below or above that band are white.
			if (averageScore < midThreshold || averageScore >= highThreshold)
			{
				textPaint.setColor(Color.WHITE);
			}
			else
			{
				textPaint.setColor(0xff777777);
			}
			canvas.drawText(String.valueOf(averageScore), graphLeft, averageY + (markerRadius) / 2 - textPaint.getFontMetrics().bottom / 2.0F, textPaint);
			textPaint.setColor(Color.WHITE);
			canvas.drawText("Average", graphLeft + markerRadius * 4, averageY + markerRadius, textPaint);
		}
	}

	private void drawLabels(final Canvas canvas)
	{
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(3);
		// Tick marks one radius long hang below the bottom axis, one bar width in from the left
		// edge and at the right edge.
		canvas.drawLine(graphLeft + barWidth, getMeasuredHeight() - getPaddingBottom(), graphLeft + barWidth, (getMeasuredHeight()) - getPaddingBottom() + markerRadius, textPaint);
		canvas.drawLine(graphRight, getMeasuredHeight() - getPaddingBottom(), graphRight, (getMeasuredHeight()) - getPaddingBottom() + markerRadius, textPaint);

		textPaint.setStrokeWidth(1);
		final int y = (getMeasuredHeight()) - getPaddingBottom() + markerRadius * 3;
		canvas.drawText(String.valueOf("day 1"), graphLeft + barWidth, y, textPaint);
		// Day 12 of a 30-score array reads "day 12 (18 days left)".
		canvas.drawText(String.valueOf("day " + currentDay + " (" + (dailyScores.length - currentDay) + " days left)"), getMeasuredWidth() / 2, y, textPaint);
		canvas.drawText(String.valueOf("day 30"), graphRight, y, textPaint);
		// Label heights follow the score mapping: 40 lies 0.6 and 70 lies 0.3 of the plot height
		// below the top, and 100 sits at the top padding.
		canvas.drawText(String.valueOf("40"), graphRight + markerRadius, getPaddingTop() + plotHeight * 0.6F + 0.7F * textPaint.getFontMetrics().bottom, textPaint);
		canvas.drawText(String.valueOf("70"), graphRight + markerRadius, getPaddingTop() + plotHeight * 0.3F + 0.7F * textPaint.getFontMetrics().bottom, textPaint);
		canvas.drawText(String.valueOf("100"), graphRight + markerRadius, 0.7F * textPaint.getFontMetrics().bottom + (getPaddingTop()), textPaint);
	}

	private void drawGridLines(final Canvas canvas)
	{
		// Grid lines use the same heights and font offset as the 40 and 70 labels, so each line
		// sits beside its label.
		canvas.drawLine(graphRight, 0.7F * textPaint.getFontMetrics().bottom + (getPaddingTop() + plotHeight * 0.6F), graphLeft, 0.7F * textPaint.getFontMetrics().bottom + (getPaddingTop() + plotHeight * 0.6F), axisPaint);
		canvas.drawLine(graphRight, 0.7F * textPaint.getFontMetrics().bottom + (getPaddingTop() + plotHeight * 0.3F), graphLeft, 0.7F * textPaint.getFontMetrics().bottom + (getPaddingTop() + plotHeight * 0.3F), axisPaint);
	}

	private void drawAxes(final Canvas canvas)
	{
		// Draws the top, bottom and left edges only; the end icon is drawn over the right edge.
		canvas.drawLine(getPaddingLeft(), getPaddingTop(), getMeasuredWidth() - getPaddingRight(), getPaddingTop(), axisPaint);
		canvas.drawLine(getPaddingLeft(), getMeasuredHeight() - getPaddingBottom(), getMeasuredWidth() - getPaddingRight(), getMeasuredHeight() - getPaddingBottom(), axisPaint);
		canvas.drawLine(getPaddingLeft(), getPaddingTop(), getPaddingLeft(), getMeasuredHeight() - getPaddingBottom(), axisPaint);
	}

	private int colorForScore(final int score)
	{
		// Scores at or above highThreshold take the high color, those at or above midThreshold the
		// mid color, and other positive scores the low color. Zero or less gives 0xffffff, which
		// has a zero alpha byte and so draws nothing.
		return score >= highThreshold ? highColor : score >= midThreshold ? midColor : score > 0 ? lowColor : 0xffffff;
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawRect(getPaddingLeft(), getPaddingTop(), getMeasuredWidth() - getPaddingRight(), getMeasuredHeight() - getPaddingBottom(), backgroundPaint);
		drawLabels(canvas);
		for (int i = 0; i < dailyScores.length; i++)
		{
			// Scores are divided by 100 into bar fractions, and the bar at index currentDay - 1
			// gets the active gradient.
			drawBar(i + 1, dailyScores[i] / 100.0F, canvas, i == currentDay - 1);
		}
		drawAxes(canvas);
		drawGridLines(canvas);
		// The end icon is centered on the right edge and stretched over the full plot height.
		endIcon.setBounds(getMeasuredWidth() - getPaddingRight() - endIcon.getBitmap().getWidth() / 2, getPaddingTop(),
				getMeasuredWidth() - getPaddingRight() + endIcon.getBitmap().getWidth() / 2, getMeasuredHeight() - getPaddingBottom()
		);
		endIcon.draw(canvas);
		drawProgress(canvas);
		drawAverageLine(canvas);
		drawScoreMarker(canvas);
	}
}
