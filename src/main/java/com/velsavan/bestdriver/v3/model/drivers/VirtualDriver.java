/*
 * Models a generated opponent and turns it into a DriverEntry for display. initDriver picks one
 * random index into four parallel resource arrays (car, icon, name, state) and then produces a
 * first random score. updateScore feeds its argument into generateScore as the previous score,
 * stores the result capped at 100 with its delta, and stamps the update time. The image getters
 * resolve the chosen names to drawables, so they depend on initDriver having run first.
 */
package com.velsavan.bestdriver.v3.model.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager.DriversIndices;
import com.velsavan.bestdriver.v4.b.DriverEntry;

import java.util.Random;

public class VirtualDriver {

    public enum DriverType {dummy, facebook}

    public enum PositionDirection {up, neutral, down}

    protected DriverType type;
    protected long lastUpdateTime;
    protected int score;
    protected int deltaScore;
    protected String state;
    protected String name;
    protected String carResName;
    protected String avatarResName;
    protected DriversIndices index;
    /**
     * Stays -1 until generateResources picks an index.
     */
    private int resIndex = -1;

    public VirtualDriver(DriversIndices index) {
        this.index = index;
        type = DriverType.dummy;
    }


    /**
     * getCarImg and getUserPic are overridable, so a subclass such as FBDriver supplies its own
     * avatar here.
     */
    public DriverEntry getDriverUIData(Context ctx) {

        DriverEntry driverData = new DriverEntry(name, state, getCarImg(ctx),
                deltaScore, getUserPic(ctx), score);
        driverData.setDriversIndices(index);

        return driverData;
    }

    public int getScore() {
        return score;
    }

    public DriverType getType() {
        return type;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public DriversIndices getIndex() {
        return index;
    }

    public int getResIndex() {
        return resIndex;
    }

    public String getCarResName() {
        return carResName;
    }

    public String getAvatarResName() {
        return avatarResName;
    }

    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public void initDriver(int score, Context context, int avoidInd) {
        generateResources(context, avoidInd);
        // The score is zeroed first so the delta computed in generateScore is measured from 0. The
        // argument becomes the previous score, and 0 selects the first-score range.
        this.score = 0;
        updateScore(score);
    }

    /**
     * The argument is not stored directly; it is only the basis for a random next score.
     */
    public void updateScore(int newScore) {
        generateScore(newScore);
        lastUpdateTime = System.currentTimeMillis();
    }

    private void generateResources(Context context, int avoidInd) {
        Random r = new Random();
        // The index falls in 0..9, and it is redrawn while it equals avoidInd so two drivers do
        // not share a resource set. An avoidInd outside 0..9, such as -1, never matches. Each
        // array needs at least 10 entries.
        int randInd = r.nextInt(10);
        while (avoidInd == randInd) {
            randInd = r.nextInt(10);
        }
        resIndex = randInd;
        // The same index is used for all four arrays, keeping car, icon, name and state matched.
        carResName = context.getResources().getStringArray(R.array.driverCars)[randInd];
        avatarResName = context.getResources().getStringArray(R.array.driverIcons)[randInd];
        name = context.getResources().getStringArray(R.array.driverNames)[randInd];
        state = context.getResources().getStringArray(R.array.driverStates)[randInd];
    }

    private void generateScore(int prevScore) {
        Random r = new Random();
        int newScore = 0;
        if (prevScore == 0) {
            // A first score for the left driver falls in 30..70 (30 plus 0..40).
            if (index == DriversIndices.left) {
                newScore = 30 + r.nextInt(41);
            } else {
                //opponent score will be in range 30-90
                newScore = 30 + r.nextInt(61);
            }
        } else {
            // At 80 or more, the new score is prev-40..prev+10, so 85 gives 45..95. From 60 to 79
            // it is prev-20..prev+20, so 70 gives 50..90. Below 60, including negatives, it is
            // prev+1..prev+30, so 10 gives 11..40.
            if (prevScore >= 80) {
                //this is score range for 80+ score
                newScore = prevScore - 40 + r.nextInt(51);
            } else if (prevScore >= 60 && prevScore < 80) {
                //this is score range 60-79
                newScore = prevScore - 20 + r.nextInt(41);

            } else {
                //this is score range for 1-59
                newScore = prevScore + 1 + r.nextInt(30);
            }
        }
        // For example, 95 plus 10 becomes 105 and is capped to 100.
        newScore = Math.min(100, newScore);
        // The delta is taken against the stored score, not against the argument.
        deltaScore = newScore - score;
        this.score = newScore;
    }

    public BitmapDrawable getCarImg(Context ctx) {
        int carResId = 0;
        Drawable drawable;
        // The name is looked up as a drawable only when it is non-empty and lacks "cars_".
        // Otherwise, or when getIdentifier returns 0, other_car is used.
        if (!TextUtils.isEmpty(carResName) && !carResName.contains("cars_"))//NON-NLS
            carResId = ctx.getResources().getIdentifier(carResName, "drawable", ctx.getPackageName());//NON-NLS

        if (carResId != 0)
            drawable = ctx.getResources().getDrawable(carResId);
        else
            drawable = ctx.getResources().getDrawable(R.drawable.other_car);
        return (BitmapDrawable) drawable;
    }

    public BitmapDrawable getUserPic(Context ctx) {
        Drawable drawable;
        int userPicId = 0;
        // There is no fallback here, so avatarResName must name an existing drawable.
        userPicId = ctx.getResources().getIdentifier(
                avatarResName, "drawable", ctx.getPackageName());

        drawable = ctx.getResources().getDrawable(userPicId);
        return (BitmapDrawable) drawable;
    }

    /**
     * Resolves the drawable the same way as getUserPic, but returns its Bitmap.
     */
    public Bitmap getAvatarImg(Context ctx) {
        int userPicId = 0;
        userPicId = ctx.getResources().getIdentifier(
                avatarResName, "drawable", ctx.getPackageName());

        return ((BitmapDrawable) ctx.getResources().getDrawable(userPicId)).getBitmap();
    }

    public void delete() {
        ((AppStorage) AppController.getInstance().getStore().getStorage()).deleteVirtualDriver(index, true);
    }
}
