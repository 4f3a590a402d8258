/*
 * Stand-in for android-wheel (kankan): com.kankan.wheel.widget.WheelView. A small vertical wheel:
 * it shows its adapter's items around the current one, keeps the current item, and fires the
 * listeners: a drag starts and ends a scroll and moves the current item by one for each item
 * height dragged (past half an item it snaps on); a tap reports the tapped item to the clicking
 * listeners.
 */
package com.kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.kankan.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
    private final Paint centerPaint = new Paint();
    private final int touchSlop;
    private final int itemHeight;
    private boolean scrolling;
    private float downY;
    private float lastY;
    // drag not yet turned into item changes; positive when dragged down
    private float scrollOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        itemHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        centerPaint.setColor(Color.argb(0x40, 0x80, 0x80, 0x80));
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        int count = viewAdapter != null ? viewAdapter.getItemsCount() : 0;
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * An index outside the adapter's items is ignored. With animated, the change is reported
     * as a scroll: started, changed, finished.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
            return;
        }
        if (animated) {
            notifyScrollingListenersAboutStart();
        }
        int old = currentItem;
        currentItem = index;
        notifyChangingListeners(old, currentItem);
        invalidate();
        if (animated) {
            notifyScrollingListenersAboutEnd();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    protected void notifyClickListenersAboutClick(int item) {
        for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
            listener.onItemClicked(this, item);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Top of the item drawn at offset i from the current one.
     */
    private float itemTop(int i) {
        return getHeight() / 2f - itemHeight / 2f + i * itemHeight + scrollOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, itemTop(0) - scrollOffset, getWidth(), itemTop(1) - scrollOffset, centerPaint);
        if (viewAdapter == null) {
            return;
        }
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            View item = viewAdapter.getItem(currentItem + i, null, null);
            if (item == null) {
                continue;
            }
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), itemHeight);
            canvas.save();
            canvas.translate(0, itemTop(i));
            item.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = downY;
                scrollOffset = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.abs(event.getY() - downY) > touchSlop) {
                    scrolling = true;
                    notifyScrollingListenersAboutStart();
                }
                if (scrolling) {
                    scrollOffset += event.getY() - lastY;
                    scrollBy();
                    invalidate();
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    endScroll();
                } else {
                    int tapped = currentItem + (int) Math.floor((event.getY() - itemTop(0)) / itemHeight);
                    if (tapped >= 0 && tapped < viewAdapter.getItemsCount()) {
                        notifyClickListenersAboutClick(tapped);
                    }
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    endScroll();
                }
                break;
        }
        return true;
    }

    /**
     * Turns the drag into item changes: dragging up brings later items to the centre. At either
     * end the wheel stops.
     */
    private void scrollBy() {
        while (scrollOffset <= -itemHeight / 2f && currentItem < viewAdapter.getItemsCount() - 1) {
            scrollOffset += itemHeight;
            setCurrentItem(currentItem + 1, false);
        }
        while (scrollOffset >= itemHeight / 2f && currentItem > 0) {
            scrollOffset -= itemHeight;
            setCurrentItem(currentItem - 1, false);
        }
        if (currentItem == 0 && scrollOffset > 0 || currentItem == viewAdapter.getItemsCount() - 1 && scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private void endScroll() {
        scrolling = false;
        scrollOffset = 0;
        invalidate();
        notifyScrollingListenersAboutEnd();
    }
}
