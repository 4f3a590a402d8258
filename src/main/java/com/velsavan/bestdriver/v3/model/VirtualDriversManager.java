/*
 * Keeps two opponent slots, left and right, each holding either a dummy VirtualDriver or an
 * FBDriver tied to a Facebook user id. syncScores is the main entry point. It creates missing
 * drivers, refreshes dummies on a daily and three-hourly schedule and, when asked, starts a
 * request for friends' scores. applyScores writes returned friend scores into the matching
 * Facebook slots and saves them through AppStorage. resIndices mirrors the dummies' resource
 * indices, so each dummy that is initialized is given the other slot's index.
 */
package com.velsavan.bestdriver.v3.model;

import android.content.Context;
import android.content.Intent;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.model.drivers.FBDriver;
import com.velsavan.bestdriver.v3.model.drivers.VirtualDriver;
import com.velsavan.bestdriver.v3.a.FriendsScoresRequestTask;
import com.velsavan.bestdriver.v4.b.DriverEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VirtualDriversManager {
    /**
     * Created eagerly when the class loads; getInstance also creates it lazily if it is null.
     */
    private static VirtualDriversManager instance = new VirtualDriversManager();
    /**
     * Index 0 holds the left dummy's resource index and index 1 the right's, with -1 for a slot
     * that is empty or not a dummy; updateResIndices refreshes both.
     */
    private int[] resIndices = new int[2];
    private VirtualDriver leftDriver, rightDriver;

    /**
     * Each slot is looked up with false first and, if nothing is found, again with true, so a slot
     * stays null only when both lookups give nothing.
     */
    private VirtualDriversManager() {
        leftDriver = ((AppStorage) AppController.getInstance().getStore().getStorage()).getVirtualDriver(DriversIndices.left, false);
        if (leftDriver == null) {
            leftDriver = ((AppStorage) AppController.getInstance().getStore().getStorage()).getVirtualDriver(DriversIndices.left, true);
        }
        rightDriver = ((AppStorage) AppController.getInstance().getStore().getStorage()).getVirtualDriver(DriversIndices.right, false);
        if (rightDriver == null) {
            rightDriver = ((AppStorage) AppController.getInstance().getStore().getStorage()).getVirtualDriver(DriversIndices.right, true);
        }
    }

    public enum DriversIndices {left, right}

    public static synchronized VirtualDriversManager getInstance() {
        if (instance == null) {
            instance = new VirtualDriversManager();
        }
        return instance;
    }

    /**
     * Saves the new FBDriver with false, removes the stored entry for that slot with true, then
     * deletes and replaces whichever driver held the slot in memory.
     */
    public synchronized void addFacebookDriver(String id, String token, DriversIndices index, String profileName) {
        FBDriver newDriver = new FBDriver(id, token, index);
        newDriver.setName(profileName);
        ((AppStorage) AppController.getInstance().getStore().getStorage()).saveVirtualDriver(newDriver, false);
        ((AppStorage) AppController.getInstance().getStore().getStorage()).deleteVirtualDriver(index, true);

        if (index == DriversIndices.left) {
            if (leftDriver != null)
                leftDriver.delete();
            leftDriver = newDriver;
        } else {
            if (rightDriver != null)
                rightDriver.delete();
            rightDriver = newDriver;
        }
    }

    private void updateResIndices() {
        int leftDriverResIndex = -1, rightDriverResIndex = -1;

        if (leftDriver != null && leftDriver.getType() == VirtualDriver.DriverType.dummy)
            leftDriverResIndex = leftDriver.getResIndex();
        if (rightDriver != null && rightDriver.getType() == VirtualDriver.DriverType.dummy)
            rightDriverResIndex = rightDriver.getResIndex();
        resIndices[0] = leftDriverResIndex;
        resIndices[1] = rightDriverResIndex;
    }

    /**
     * Only a Facebook driver is removed. The slot is left null, and the next syncScores places a
     * new VirtualDriver there through ensureDrivers.
     */
    public synchronized void removeFacebookDriver(DriversIndices index) {
        if (index == DriversIndices.left && leftDriver != null && leftDriver.getType() == VirtualDriver.DriverType.facebook) {
            leftDriver.delete();
            leftDriver = null;
        } else if (index == DriversIndices.right && rightDriver != null && rightDriver.getType() == VirtualDriver.DriverType.facebook) {
            rightDriver.delete();
            rightDriver = null;
        }
    }

    public boolean isFacebookDriver(String id) {
        return (matchesFacebookUser(id, leftDriver) || matchesFacebookUser(id, rightDriver));
    }

    private boolean matchesFacebookUser(String id, VirtualDriver drv) {
        // The cast runs only after the type check has matched a Facebook driver.
        return drv != null && drv.getType() == VirtualDriver.DriverType.facebook && ((FBDriver) drv).getFbUserId().equals(id);
    }

    /**
     * Returns true only when both slots already existed, fromServer is set and the joined id
     * string is non-empty; in that case a FriendsScoresRequestTask is started with those ids. A
     * call that creates a missing driver returns false without refreshing either slot.
     */
    public synchronized boolean syncScores(int score, Context context, boolean fromServer) {
        boolean isInitialized = ensureDrivers(score, context);

        if (isInitialized) {
            StringBuilder ids = new StringBuilder();
            String leftId = initDriverAndGetId(leftDriver, score, context);

            ids.append(leftId);
            // A comma follows only a non-empty left id, so a dummy on the left produces no leading
            // comma: ids "a" and "b" give "a,b", and "" with "b" gives "b".
            if (ids.length() > 0) ids.append(",");

            String rightId = initDriverAndGetId(rightDriver, score, context);

            ids.append(rightId);

            if (fromServer && ids.length() > 0) {
                FriendsScoresRequestTask task = new FriendsScoresRequestTask(new TripEventForwarder(this), context);
                task.execute(ids.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * A slot counts as empty when it holds a dummy; the slot must not be null here.
     */
    public boolean isSlotEmpty(DriversIndices slotIndex) {
        return slotIndex == DriversIndices.left ?
                leftDriver.getType() == VirtualDriver.DriverType.dummy :
                rightDriver.getType() == VirtualDriver.DriverType.dummy;
    }

    /**
     * Each returned score is matched by Facebook id to the left or right slot. Unmatched entries
     * are skipped, and matched ones are updated and saved. The refresh broadcast is sent even when
     * the list is null.
     */
    void applyScores(List<FriendsScoresRequestTask.FriendsScore> opponents, Context context) {
        if (opponents != null) {
            for (FriendsScoresRequestTask.FriendsScore score : opponents) {
                FBDriver newOpponent = null;
                if (leftDriver != null && leftDriver.getType() == VirtualDriver.DriverType.facebook
                        && ((FBDriver) leftDriver).getFbUserId().equals(score.getFbId())) {

                    newOpponent = (FBDriver) leftDriver;
                } else if (rightDriver != null && rightDriver.getType() == VirtualDriver.DriverType.facebook
                        && ((FBDriver) rightDriver).getFbUserId().equals(score.getFbId())) {

                    newOpponent = (FBDriver) rightDriver;
                } else {
                    continue;
                }
                newOpponent.updateScore(score.getDrivingScore());
                newOpponent.setScoreDate(score.getDate());
                newOpponent.validateScore();
                newOpponent.setState(score.getState());
                newOpponent.setCar(score.getCarMake());
                ((AppStorage) AppController.getInstance().getStore().getStorage()).saveVirtualDriver(newOpponent, false);
            }
        }
        context.sendBroadcast(new Intent("progress_refresh_opponents_scores"));
    }

    /**
     * Dummies are refreshed and contribute an empty id. Any other driver is cast to FBDriver,
     * initialized with -1 and contributes its Facebook user id.
     */
    private String initDriverAndGetId(VirtualDriver drv, int score, Context context) {
        String leftId = "";
        if (drv.getType() == VirtualDriver.DriverType.dummy) {
            refreshDummyDriver(drv, score, context);
        } else {
            drv.initDriver(score, context, -1);
            leftId = ((FBDriver) drv).getFbUserId();
        }
        return leftId;
    }

    /**
     * On a new day of the year a dummy is re-initialized with the other slot's resource index. On
     * the same day its score is updated at most once every three hours and only before 21:00 local
     * time. Example: a last update at 09:00 and a current time of 12:30 give an update; a current
     * time of 21:15 does not.
     */
    private void refreshDummyDriver(VirtualDriver drv, int score, Context context) {
        boolean shouldPersist = false;

        // identify last driver update date
        Calendar lastUpdateDate = Calendar.getInstance();
        lastUpdateDate.setTime(new Date(drv.getLastUpdateTime()));
        int lastUpdateDayOfYear = lastUpdateDate.get(Calendar.DAY_OF_YEAR);

        // identify today date
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        int todayDayOfYear = today.get(Calendar.DAY_OF_YEAR);

        if (todayDayOfYear != lastUpdateDayOfYear) {
            int resIndex = drv.getIndex() == DriversIndices.left ? resIndices[1] : resIndices[0];
            drv.initDriver(score, context, resIndex);
            updateResIndices();
            shouldPersist = true;
        } else {
            // Three hours in milliseconds: 10,800,000.
            int MIN_SCORE_UPDATE_FREQUENCY = 1000 * 60 * 60 * 3;
            if (System.currentTimeMillis() - drv.getLastUpdateTime() >= MIN_SCORE_UPDATE_FREQUENCY
                    && today.get(Calendar.HOUR_OF_DAY) < 21) {
                drv.updateScore(score);
                updateResIndices();
                shouldPersist = true;
            }
        }
        if (shouldPersist) {
            ((AppStorage) AppController.getInstance().getStore().getStorage()).saveVirtualDriver(drv, true);
        }
    }

    /**
     * Both score getters need a non-null slot, which ensureDrivers provides until
     * removeFacebookDriver clears a slot.
     */
    public synchronized int getLeftScore() {
        return leftDriver.getScore();
    }

    public synchronized int getRightScore() {
        return rightDriver.getScore();
    }

    // Returns true only when both drivers already existed before this call
    private boolean ensureDrivers(int score, Context context) {
        boolean isInitialized = true;
        // Refreshing first lets a new left driver take the right's current index, and the refresh
        // after it lets a new right driver take the left's new index.
        updateResIndices();
        if (leftDriver == null) {
            leftDriver = new VirtualDriver(DriversIndices.left);
            leftDriver.initDriver(score, context, resIndices[1]);
            updateResIndices();
            ((AppStorage) AppController.getInstance().getStore().getStorage()).saveVirtualDriver(leftDriver, true);
            isInitialized = false;
        }
        if (rightDriver == null) {
            rightDriver = new VirtualDriver(DriversIndices.right);
            rightDriver.initDriver(score, context, resIndices[0]);
            updateResIndices();
            ((AppStorage) AppController.getInstance().getStore().getStorage()).saveVirtualDriver(rightDriver, true);
            isInitialized = false;
        }
        return isInitialized;
    }

    /**
     * Entries are ordered left then right, and both slots must be non-null.
     */
    public ArrayList<DriverEntry> getDriversUIData(Context context) {
        ArrayList<DriverEntry> result = new ArrayList<>(2);
        result.add(leftDriver.getDriverUIData(context));
        result.add(rightDriver.getDriverUIData(context));
        return result;
    }
}
