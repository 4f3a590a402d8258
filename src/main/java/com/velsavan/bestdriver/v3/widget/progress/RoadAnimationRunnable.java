/*
 * Background loop that scrolls the road's dashed lane lines by shifting the dash phase each frame
 * and asking RoadView to redraw from off the UI thread, until running turns false.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.graphics.DashPathEffect;

class RoadAnimationRunnable implements Runnable {
    final RoadView roadView;

    RoadAnimationRunnable(RoadView roadView) {
        this.roadView = roadView;
    }

    @Override
    public void run() {
        // The whole loop holds roadView.lock; each wait() releases it, which is how start, pause,
        // resume and stop get in between frames.
        synchronized (roadView.lock) {
            while (roadView.running) {
                if (roadView.paused) {
                    try {
                        roadView.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Rechecked after waking, because stop() clears running and notifies, which may be
                // what ended the pause.
                if (!roadView.running) {
                    break;
                }

                // speed is -1.5, so the offset falls by 1.5 per frame: after 10 frames it is -15,
                // exactly one dash length.
                roadView.dashOffset += roadView.speed;
                roadView.dashPaint.setPathEffect(new DashPathEffect(new float[]{15, 7}, roadView.dashOffset));
                roadView.postInvalidate();

                try {
                    // A timed wait instead of sleep, so a notifyAll from stop() or resume() cuts
                    // the frame delay short.
                    roadView.lock.wait(roadView.frameDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
