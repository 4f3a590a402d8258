/*
 * Container for the tip screen that paints its own background behind its children. It draws two
 * rounded gradient rectangles sized from the tip screen layout and the switcher panel, then a
 * nine-patch frame over its whole area. The child views are looked up in onLayout and used in
 * onDraw, so drawing needs a completed layout pass.
 */
package com.velsavan.bestdriver.v3.widget.summary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavan.bestdriver.R;

public class WrappedLayout extends RelativeLayout {

    private View screenLayout;
    private View switcherPanel;
    private NinePatchDrawable tipsDisplayDrawable;
    private GradientDrawable blackGreenBackground;
    private GradientDrawable greenBlackBackground;

    public WrappedLayout(Context context) {
        this(context, null);
    }

    public WrappedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrappedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        tipsDisplayDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.tips_display);

        // Layouts skip onDraw by default, and this turns it on.
        setWillNotDraw(false);

        greenBlackBackground = (GradientDrawable) getResources().getDrawable(R.drawable.green_black_top_round_rect);
        blackGreenBackground = (GradientDrawable) getResources().getDrawable(R.drawable.black_green_top_round_rect);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        TextView contentTextView = (TextView) findViewById(R.id.tip_content_text_view);
        // Lets the tip content scroll when it is longer than its box.
        contentTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Looked up again on each layout pass, and onDraw reads these fields.
        screenLayout = findViewById(R.id.tip_screen_layout);
        switcherPanel = findViewById(R.id.tip_switcher_panel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect rect = new Rect();
        // getDrawingRect gives a child's own scroll-relative area, so only its size and padding
        // shape the rectangles, not where it sits in this layout.
        screenLayout.getDrawingRect(rect);

        Rect switcherPanelRect = new Rect();
        switcherPanel.getDrawingRect(switcherPanelRect);

        // Example: a 400x600 screen layout with left padding 10, top padding 5 and a 100px-high
        // panel gives (20, 5, 380, 500). The bottom rectangle is then (20, 400, 380, 500),
        // covering the last panel-height of it.
        Rect topRect = new Rect(
            rect.left + 2 * screenLayout.getPaddingLeft(),
            rect.top + screenLayout.getPaddingTop(),
            rect.right - 2 * screenLayout.getPaddingLeft(),
            rect.bottom - switcherPanelRect.height()
        );
        greenBlackBackground.setBounds(topRect);

        Rect bottomRect = new Rect(
            topRect.left,
            topRect.bottom - switcherPanelRect.height(),
            topRect.right,
            topRect.bottom
        );
        blackGreenBackground.setBounds(bottomRect);

        // Draw order sets the stacking: the bottom gradient over the top one, then the frame over
        // both.
        greenBlackBackground.draw(canvas);
        blackGreenBackground.draw(canvas);

        getDrawingRect(rect);
        tipsDisplayDrawable.setBounds(rect);

        tipsDisplayDrawable.draw(canvas);
    }
}
