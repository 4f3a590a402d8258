/*
 * Draws a car moving up a vertical track according to progress, with a framed avatar box above the
 * car, or below it once progress passes 30%. Nothing is drawn or laid out until start activates
 * the view. setProgress, which also reruns on measure and size changes, computes every position
 * that onDraw and onTouchEvent use, and it prepares the avatar bitmap once the width is known. A
 * highlighted member gets a full-width box and a looping blink: the handler posts BlinkRunnable,
 * which runs a FadeTask to fade the score text, and the task's completion posts the next blink
 * until detaching clears the animating flag.
 */
package com.velsavan.bestdriver.v3.widget.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.ResourceIds;
import com.velsavan.bestdriver.v3.ui.BitmapUtils;

public class CompetitionMemberView extends View {

    private Drawable carImage;
    private NinePatchDrawable frame;
    private Bitmap avatar, arrowBitmap;
    private ShapeDrawable background;
    /**
     * avatarState holds STATE_UP or STATE_DOWN and picks the side of the car the box sits on;
     * start uses defaultAvatarId when no avatar was set.
     */
    private int defaultAvatarId, avatarState;
    private BlinkRunnable blinker = new BlinkRunnable();
    private Paint bitmapPaint, textPaint;
    private String score;
    /**
     * sizeRatio is the box width as a fraction of the view width: 0.88 normally and 1 when
     * highlighted.
     */
    private float progress, sizeRatio;
    private Handler handler;
    /**
     * Pixel geometry recomputed by setProgress: the car offset, the avatar box origin and size,
     * the score strip height and the avatar bitmap position.
     */
    private int carX, carY, left, top, avatarWidth, avatarHeight, scoreAreaHeight, avatarX, avatarY;
    /**
     * active gates drawing and layout until start; avatarPrepared marks that the bitmap was
     * cropped and scaled; animating keeps the blink loop going.
     */
    private boolean active, avatarPrepared, highlighted, animating;
    private int animationDelay, animationDuration;

    public CompetitionMemberView(Context context) {
        this(context, null);
    }

    public CompetitionMemberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompetitionMemberView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    ResourceIds.StyleableIds.CompetitionMemberView, style, 0);

            // The car image (index 0) and the default avatar (index 1) are required; the avatar
            // state (index 2) defaults to STATE_DOWN.
            int carImageId = a.getResourceId(0, -1);
            defaultAvatarId = a.getResourceId(1, -1);

            if (defaultAvatarId < 0) {
                a.recycle();
                throw new IllegalArgumentException("Default avatar is required!!!");
            }

            if (carImageId <= 0) {
                a.recycle();
                throw new IllegalArgumentException("missing image attributes");
            }

            setCarImage(getResources().getDrawable(carImageId));

            avatarState = a.getInt(2, STATE_DOWN);
            a.recycle();

            frame = (NinePatchDrawable) getResources().getDrawable(R.drawable.avatar_down);

        }

        animationDelay = getContext().getResources()
                .getInteger(R.integer.avatar_animation_delay);
        animationDuration = getContext().getResources()
                .getInteger(R.integer.avatar_animation_duration);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        textPaint = new Paint();
        // The text starts fully transparent, so only the blink fades make the score visible.
        textPaint.setAlpha(0);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.WHITE);

        score = "0";

        // The Handler binds to the looper of the constructing thread, and that looper runs the
        // delayed blinks.
        handler = new Handler();
    }

    /**
     * Before the first layout avatarWidth is 0 and prepareAvatar returns early; setProgress then
     * prepares the avatar later.
     */
    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
        prepareAvatar();

        requestLayout();
    }

    public void setCarImage(Drawable carImage) {
        this.carImage = carImage;
        this.carImage
                .setBounds(0, 0, this.carImage.getIntrinsicWidth(), this.carImage.getIntrinsicHeight());
    }

    public void setUserScore(int value) {
        score = String.valueOf(value);
    }

    /**
     * Activates drawing and resets progress to 0; when no avatar was supplied, the default
     * drawable is used and must be a BitmapDrawable.
     */
    public void start(boolean highlight) {
        active = true;
        this.highlighted = highlight;
        progress = 0;

        if (avatar == null && defaultAvatarId > 0) {
            BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(defaultAvatarId);
            setAvatar(d.getBitmap());
        }

        sizeRatio = 0.88f;

        // Highlighting uses the full width and starts the blink loop; visible is reset to false so
        // the first run flips it to true.
        if (highlight) {
            sizeRatio = 1f;
            synchronized (this) {
                animating = true;
                blinker.visible = false;
                scheduleBlink();
            }
        }
    }

    private void prepareAvatar() {
        if (avatar == null || avatarWidth <= 0) {
            return;
        }

        // The target square side is the box width times sizeRatio, capped at 0.95. For example,
        // avatarWidth 100 with sizeRatio 1 gives 95.
        int newSize = (int) ((sizeRatio > .95f ? .95f : sizeRatio) * avatarWidth);

        int size = Math.min(avatar.getWidth(), avatar.getHeight());
        float scale = (float) newSize / size;

        // scale bitmap to fit frame size
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap b;
        // Crops to a centred square of the shorter side and scales it in one step. For example, a
        // 200x100 image is cropped to x 50 to 150, and the 100 px square is scaled to 95 for
        // newSize 95.
        if (avatar.getWidth() >= avatar.getHeight()) {
            int start = (avatar.getWidth() - avatar.getHeight()) / 2;
            b = Bitmap.createBitmap(avatar, start, 0, avatar.getHeight(),
                    avatar.getHeight(), matrix, true);
        } else {
            int start = (avatar.getHeight() - avatar.getWidth()) / 2;
            b = Bitmap.createBitmap(avatar, 0, start, avatar.getWidth(),
                    avatar.getWidth(), matrix, true);
        }

        // The processed bitmap replaces the original, so a later call crops an already square
        // image.
        avatar = b;

        float outerRadia[] = new float[]{15, 15, 15, 15, 15, 15, 15, 15};

        // Now create drawable using rounded rect shape
        RoundRectShape rr = new RoundRectShape(outerRadia, // outer radius
                new RectF(0, 0, avatarWidth, avatarHeight), // inset
                outerRadia); // inner radius

        // Rounded background filled by a radial gradient from the box centre, with a radius equal
        // to the box width.
        background = new ShapeDrawable(rr);

        background.getPaint().setShader(new RadialGradient(avatarWidth / 2, avatarHeight / 2,
                avatarWidth, 0xff134d16, 0xff000000, Shader.TileMode.CLAMP));

        // Non-highlighted members get an arrow scaled to 20%, drawn at the avatar's lower right
        // corner; the arrow drawable must be a BitmapDrawable.
        if (!highlighted) {
            Drawable arrow = getContext().getResources().getDrawable(R.drawable.arrow);
            b = ((BitmapDrawable) arrow).getBitmap();

            matrix = new Matrix();
            matrix.postScale(0.2f, 0.2f);
            arrowBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        }

        avatarPrepared = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!active) {
            return;
        }

        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        // The car is drawn at the offset computed in setProgress, and save/restore limits the
        // translation to the car.
        canvas.translate(carX, carY);
        carImage.draw(canvas);
        canvas.restore();

        if (background != null && avatar != null) {

            // The score strip is the part of the box next to the car: the top strip when the box
            // is below the car and the bottom strip when it is above. The background fills the
            // rest.
            if (avatarState == STATE_UP) {
                background.setBounds(left, top + scoreAreaHeight, left + avatarWidth, top
                        + avatarHeight);
            } else {
                background.setBounds(left, top, left + avatarWidth, top + avatarHeight
                        - scoreAreaHeight);
            }

            background.draw(canvas);
            canvas.drawBitmap(avatar, avatarX, avatarY, bitmapPaint);

            if (!highlighted) {
                canvas.drawBitmap(arrowBitmap, avatarX + avatar.getWidth() - arrowBitmap.getWidth(),
                        avatarY + avatar.getWidth() - arrowBitmap.getHeight(), bitmapPaint);
            } else {
                // Redrawing the background with the text alpha covers the avatar as the score
                // fades in and reveals it again as the score fades out.
                background.setAlpha(textPaint.getAlpha());
                background.draw(canvas);

                int x = avatarX + avatar.getWidth() / 2;
                int y = top;
                int step;

                // Text sizes chain from the box height. For example, avatarHeight 150 gives 60;
                // the label then uses 60/2.5 = 24, with step 12 and a baseline 36 below y, and the
                // score goes back to 60.
                textPaint.setTextSize(avatarHeight / 2.5f);

                if (avatarState == STATE_UP) {
                    y += scoreAreaHeight;
                }

                textPaint.setTextSize((int) (textPaint.getTextSize() / 2.5));

                // draw score label
                step = (int) (textPaint.getTextSize() / 2f);
                textPaint.setTypeface(Typeface.DEFAULT);
                canvas.drawText("score", x, (int) (y + step + textPaint.getTextSize()), textPaint);

                textPaint.setTextSize((int) (textPaint.getTextSize() * 2.5));
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                if (avatarState == STATE_UP) {
                    // The score baseline sits two steps above the box bottom, and moves up by the
                    // strip height when the strip is at the bottom.
                    y = top + avatarHeight - step * 2;
                } else {

                    y = top + avatarHeight - step * 2 - scoreAreaHeight;
                }
                canvas.drawText(score, x, y, textPaint);

                // The ShapeDrawable's paint is reused, so full opacity has to be restored for the
                // next frame.
                background.setAlpha(255);
            }

            // The nine-patch frame covers the whole box, strip included, and is drawn over
            // everything else.
            frame.setBounds(left, top, left + avatarWidth, top + avatarHeight);
            frame.draw(canvas);

        }

    }

    /**
     * updateFrame assigns the literals 2 and 0, so these constants must keep those values.
     */
    private static final int STATE_UP = 2;

    private static final int STATE_DOWN = 0;

    /**
     * The box moves below the car once progress passes 0.3 and back above at 0.3 or less, loading
     * the matching frame. The check against the current state avoids reloading the drawable on
     * every call.
     */
    private void updateFrame() {
        if (progress > 0.3f && avatarState != STATE_UP) {
            frame = (NinePatchDrawable) getResources().getDrawable(R.drawable.avatar_up);
            avatarState = 2;
        } else if (progress <= 0.3f && avatarState == STATE_UP) {
            frame = (NinePatchDrawable) getResources().getDrawable(R.drawable.avatar_down);
            avatarState = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The geometry depends on the view size, so it is recomputed after each measure and each
        // size change.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setProgress(progress);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setProgress(progress);
    }

    /**
     * Calls before start are ignored; values over 1 are capped, but negative values pass through.
     */
    public void setProgress(float progress) {
        if (!active) {
            return;
        }

        this.progress = progress > 1 ? 1 : progress;
        updateFrame();

        // The car moves from bottom to top as progress goes from 0 to 1. For example, height 500
        // and a 100 px car give a 400 px path, so progress 0.5 puts carY at 200.
        int pathHeight = getHeight() - carImage.getIntrinsicHeight();
        carY = pathHeight - (int) (pathHeight * this.progress);
        carX = (getWidth() - carImage.getIntrinsicWidth()) / 2;

        avatarWidth = (int) (getWidth() * sizeRatio);

        // The strip height is the frame's intrinsic height scaled by the density factor from
        // BitmapUtils; the box is a square plus that strip.
        scoreAreaHeight = (int) (BitmapUtils.getDensityScale(this.getContext()) * frame.getIntrinsicHeight());

        avatarHeight = avatarWidth + scoreAreaHeight;

        left = (getWidth() - avatarWidth) / 2;

        // Below the car, the box starts at the car's bottom edge; above it, the box ends at the
        // car's top edge.
        if (avatarState == STATE_UP) {
            top = carY + carImage.getIntrinsicHeight();
        } else {
            top = carY - avatarHeight;
        }

        if (avatar != null) {
            // The first call with a known width crops and scales the avatar that was left
            // unprepared earlier.
            if (!avatarPrepared) {
                prepareAvatar();
            }

            avatarX = left + (avatarWidth - avatar.getWidth()) / 2;

            // Centres the bitmap horizontally, and vertically within the part of the box that
            // excludes the score strip.
            if (avatarState == STATE_UP) {
                avatarY = top + (avatarHeight - scoreAreaHeight - avatar.getHeight()) / 2
                        + scoreAreaHeight;
            } else {
                avatarY = top + (avatarHeight - scoreAreaHeight - avatar.getHeight()) / 2;
            }
        }

    }

    /**
     * Background task that steps the text alpha linearly over duration ms and publishes about
     * every 50 ms to the UI thread. It then sets the end value and schedules the next blink.
     */
    private class FadeTask extends AsyncTask<Void, Integer, Void> {

        private boolean fadeIn;

        private int startAlpha, duration;

        private float alphaStep;

        private FadeTask(boolean fadeIn, int duration) {
            this.fadeIn = fadeIn;
            this.duration = duration;
            // With fadeIn true the alpha runs from 255 down to 0; otherwise it runs from 0 up to
            // 255. For example, duration 500 gives a step of 0.51, so a rising fade is at 127
            // after 250 ms.
            alphaStep = (float) 255 / duration;
            startAlpha = fadeIn ? 255 : 0;

            if (fadeIn) {
                alphaStep *= -1;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            applyAlpha(values);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runFade(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishFade(result);
        }

        protected void applyAlpha(Integer... values) {
            setTextAlpha(values[0]);
        }

        protected Void runFade(Void... params) {

            long start = System.currentTimeMillis();

            while (true) {
                long current = System.currentTimeMillis() - start;
                // A zero duration gives an infinite step, but the loop exits before using it and
                // finishFade sets the end value.
                if (current >= duration) {
                    break;
                }

                int percent = (int) (alphaStep * current);
                publishProgress(startAlpha + percent);

                try {
                    // An interrupt only ends the pause early; the loop keeps running until the
                    // duration has passed.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            return null;
        }

        protected void finishFade(Void result) {
            // Publishing the exact end value replaces the last truncated step; scheduling the next
            // blink then closes the loop.
            publishProgress(fadeIn ? 0 : 255);
            CompetitionMemberView.this.scheduleBlink();
        }

    }

    /**
     * Each run flips visible and starts a fade with it, so successive blinks alternate direction.
     */
    private class BlinkRunnable implements Runnable {
        private boolean visible;

        public void run() {
            visible = !visible;

            FadeTask task = new FadeTask(visible, animationDuration);
            task.execute(null, null);
        }
    }

    private void setTextAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * Posts the next blink only while animating, and is synchronized with the flag updates in
     * start and onDetachedFromWindow.
     */
    private synchronized void scheduleBlink() {
        if (animating) {
            handler.postDelayed(blinker, animationDelay);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag first means a fade that is already running will not reschedule when it
        // finishes; removeCallbacks drops a blink that was already posted.
        synchronized (this) {
            animating = false;
        }
        handler.removeCallbacks(blinker);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        switch (event.getAction()) {
            // Only a down event inside the avatar box is consumed and turned into a click; other
            // touches return false so they pass on.
            case MotionEvent.ACTION_DOWN:

                float x = event.getX();
                float y = event.getY();

                // handle touches inside the avatar frame as a click
                if (x >= left && x <= (left + avatarWidth) && y >= top
                        && y <= (top + avatarHeight)) {
                    result = true;
                    performClick();
                }

                break;
        }

        return result;
    }
}
