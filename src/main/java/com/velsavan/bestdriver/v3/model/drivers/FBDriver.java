/*
 * Holds a driver identified by an external user id and a remote avatar URL, in place of the
 * randomly generated identity of the base class. initDriver starts an asynchronous download of the
 * avatar. The ImageLoadTask then calls onImageSavedAtPath, which records the local path, persists
 * the driver through app storage and broadcasts a refresh intent. After that, getUserPic decodes
 * the saved file, and falls back to a stub drawable whenever the path, the file or the decode is
 * missing.
 */
package com.velsavan.bestdriver.v3.model.drivers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.ImageLoadTask;
import com.velsavan.bestdriver.v3.model.VirtualDriversManager.DriversIndices;
import com.velsavan.bestdriver.v3.ui.BitmapUtils;

import java.util.Locale;

/*
 * Facebook driver class, contains minimum details of driver
 */
public class FBDriver extends VirtualDriver implements ImageLoadTask.ImageSavedListener {

    private String fbUserId;
    private String avatarUrl;
    private String avatarPath;
    private String scoreDate;

    public FBDriver(DriversIndices index) {
        super(index);
    }

    public FBDriver(String fbUserId, String avatarUrl, DriversIndices index) {
        super(index);
        this.type = DriverType.facebook;
        this.fbUserId = fbUserId;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void updateScore(int newScore) {
        // Unlike the base class, the new score is taken as given, with no random step and no
        // timestamp change. For example, a stored 40 and a new 55 give a delta of 15.
        deltaScore = newScore - score;
        score = newScore;
    }

    public void setScoreDate(String scoreDate) {
        this.scoreDate = scoreDate;
    }

    public void validateScore() {
    }

    public void initDriver(int score, Context context, int avoidInd) {
        if (carResName == null) {
            carResName = "generic_car";
        }

        // The download starts only while no local path is known and a URL exists, so once a path
        // has been saved, later init calls skip the network.
        if (avatarPath == null && avatarUrl != null) {
            int avatarWidth = BitmapUtils.getPlaceholderWidth(context);

            // The file name depends only on the user id, so repeated downloads for the same user
            // overwrite one file.
            String imagePath = ((AppStorage) AppController.getInstance().getStore().getStorage()).resolvePath("fb_" + fbUserId + ".png");
            ImageLoadTask imageTask =
                    new ImageLoadTask(context, this, imagePath, avatarWidth);

            imageTask.execute(avatarUrl);
        }
    }

    public BitmapDrawable getUserPic(Context context) {
        BitmapDrawable avatar;
        // If the path is null, the file is absent or decoding returns null, the same stub drawable
        // is used.
        if (avatarPath != null && ((AppStorage) AppController.getInstance().getStore().getStorage()).fileExists(avatarPath, true)) {
            Drawable avatarDrawable = BitmapDrawable.createFromPath(avatarPath);
            if (avatarDrawable != null) {
                avatar = (BitmapDrawable) avatarDrawable;
            } else {
                avatar = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fb_avatar_stub);
            }
        } else {
            avatar = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fb_avatar_stub);
        }

        return avatar;
    }

    public String getFbUserId() {
        return fbUserId;
    }

    /**
     * Storage is asked to remove this driver's index with false, where the base class passes true.
     */
    public void delete() {
        ((AppStorage) AppController.getInstance().getStore().getStorage()).deleteVirtualDriver(index, false);
    }

    public void onImageSavedAtPath(String imagePath, Context context) {
        // The path is set before saving so that the persisted record includes it, and the
        // broadcast goes out only after the save.
        this.avatarPath = imagePath;
        ((AppStorage) AppController.getInstance().getStore().getStorage()).saveVirtualDriver(this, false);
        context.sendBroadcast(new Intent("progress_refresh_opponents_avatars"));
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCar(String carResName) {
        // Lowercasing with a fixed locale keeps the name the same on every device language, so
        // later lookups by name behave alike.
        this.carResName = carResName.toLowerCase(Locale.US);
    }
}
