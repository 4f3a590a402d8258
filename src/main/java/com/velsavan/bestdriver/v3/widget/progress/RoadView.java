/*
 * Draws a tiled road background with solid edges and two dashed lane lines at one third and two
 * thirds of the width, and animates the dashes on a worker thread. start, pause, resume and stop
 * coordinate with RoadAnimationRunnable through lock and the running and paused flags. The
 * runnable updates dashOffset and dashPaint and calls postInvalidate, and onDraw then draws with
 * the updated paint.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.velsavan.bestdriver.R;

public class RoadView extends View {
    Paint dashPaint;
    private Paint edgePaint;

    float speed = -1.5f;
    float dashOffset = 0f;
    /**
     * Milliseconds waited between frames, so roughly 25 frames per second.
     */
    int frameDelay = 40;
    /**
     * Both flags are read and written under lock; paused is only set while running is true.
     */
    boolean running;
    boolean paused;

    private Thread animationThread;

    /**
     * Monitor shared with the animation thread; wait and notifyAll on it implement pausing and
     * waking.
     */
    final Object lock = new Object();

    public RoadView(Context context) {
        this(context, null);
    }

    public RoadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoadView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(R.drawable.road_bg);
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        drawable.setTileModeY(Shader.TileMode.REPEAT);
        this.setBackgroundDrawable(drawable);

        dashPaint = new Paint();
        dashPaint.setARGB(0x66, 0xFF, 0xFF, 0xFF);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(3);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{15, 7}, dashOffset));

        edgePaint = new Paint();
        edgePaint.setARGB(0x66, 0xFF, 0xFF, 0xFF);
        edgePaint.setStrokeWidth(7);
        edgePaint.setStyle(Paint.Style.FILL);

        // Forces software rendering on API 11 and later, where the view could otherwise be
        // hardware accelerated.
        if (Build.VERSION.SDK_INT >= 11) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLine(0, 0, 0, getHeight(), edgePaint);
        canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), edgePaint);

        // Example: a width of 300 puts the lane lines at x = 100 and x = 200.
        final int middle = getWidth()/3;
        canvas.drawLine(middle, 0, middle, getHeight(), dashPaint);
        canvas.drawLine(getWidth()-middle, 0, getWidth()-middle, getHeight(), dashPaint);
    }

    public void start() {
        synchronized (lock) {
            paused = false;
            // A start while already running only clears paused without notifying, so a thread
            // blocked by pause keeps waiting until resume or stop.
            if (!running) {
                running = true;
                animationThread = new Thread(new RoadAnimationRunnable(this));
                animationThread.start();
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            if (running) {
                paused = true;
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (running) {
                paused = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * notifyAll wakes the thread from either wait so it sees running false and leaves the loop; a
     * later start then creates a new thread.
     */
    public void stop() {
        synchronized (lock) {
            running = false;
            paused = false;
            lock.notifyAll();
        }
    }
}
