/*
 * Keeps a day's running trip score as a duration-weighted average, along with saved money, green
 * miles and a session count. It is a singleton with no fields of its own: every value goes through
 * AppStorage from AppController or through the app preferences from SharedComponents. recordTrip
 * and getAverage first call resetIfNewDay, which zeroes the stored score and duration when the
 * last score time falls on another day of the year. As a result, the first trip of a day sets the
 * average to its own rating.
 */
package com.velsavan.bestdriver.v3.model;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.io.cache.AppStorage;

import java.util.Calendar;
import java.util.Date;

public class TripStatistics {

    private static TripStatistics instance = new TripStatistics();

    public static TripStatistics getInstance() {
        return instance;
    }

    private TripStatistics() {}

    /**
     * rating is weighted by millisTimeDifference; after a reset, a rating of 90 over 30000 ms
     * gives an average of 90 and a score change of 90.
     */
    public void recordTrip(int rating, int millisTimeDifference) {
        resetIfNewDay();
        
        int currentScore = ((AppStorage) AppController.getInstance().getStore().getStorage()).getCurrentScore();
        int currentDurationMillis = ((AppStorage) AppController.getInstance().getStore().getStorage()).getCurrentDuration();
        // Example: a score of 80 over 60000 ms plus a rating of 100 over 20000 ms gives (4800000 +
        // 2000000) / 80000 = 85, and the change of 5 is stored next. The summed duration must be
        // nonzero, or the integer division throws ArithmeticException. The products are computed
        // as long so that score times duration cannot overflow.
        int weightedAvg = (int) (((long) currentScore * currentDurationMillis + (long) rating * millisTimeDifference) /
                ((long) currentDurationMillis + millisTimeDifference));

        ((AppStorage) AppController.getInstance().getStore().getStorage()).setScoreChange(weightedAvg - currentScore);
        ((AppStorage) AppController.getInstance().getStore().getStorage()).setLastScoreTime(System.currentTimeMillis());
        ((AppStorage) AppController.getInstance().getStore().getStorage()).setCurrentScore(weightedAvg);
        ((AppStorage) AppController.getInstance().getStore().getStorage()).setCurrentDuration(currentDurationMillis + millisTimeDifference);
    }
    
    /**
     * Read through the app preferences, while recordTrip writes the change through AppStorage.
     */
    public int getScoreChange() {
        return SharedComponents.getAppPreferences().getScoreChange();
    }
    
    /**
     * Adds value to the stored total, so a negative value lowers it; addGreenMiles works the same
     * way.
     */
    public void addSavedMoney(float value) {
        float currValue = ((AppStorage) AppController.getInstance().getStore().getStorage()).getSavedMoney();
        ((AppStorage) AppController.getInstance().getStore().getStorage()).setSavedMoney(currValue + value);
    }
    
    public float getSavedMoney() {
        return ((AppStorage) AppController.getInstance().getStore().getStorage()).getSavedMoney();
    }
    
    public void addGreenMiles(float value) {
        float currValue = ((AppStorage) AppController.getInstance().getStore().getStorage()).getGreenMiles();
        ((AppStorage) AppController.getInstance().getStore().getStorage()).setGreenMiles(currValue + value);
    }
    
    public float getGreenMiles() {
        return ((AppStorage) AppController.getInstance().getStore().getStorage()).getGreenMiles();
    }
    
    /**
     * Resets first, so a score from an earlier day reads as 0.
     */
    public int getAverage() {
        resetIfNewDay();
        return ((AppStorage) AppController.getInstance().getStore().getStorage()).getCurrentScore();
    }
    
    public void incrementSessionCount() {
        SharedComponents.getAppPreferences().incrementSprAchievementCount();
    }
    
    public int getSessionCount() {
        return SharedComponents.getAppPreferences().getSprAchievementCount();
    }
    
    private void resetIfNewDay() {
        long lastTime = ((AppStorage) AppController.getInstance().getStore().getStorage()).getLastScoreTime();
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(lastTime));
        int lastDay = c.get(Calendar.DAY_OF_YEAR);

        c.setTime(new Date());
        int currentDay = c.get(Calendar.DAY_OF_YEAR);
        // lastTime is written back unchanged, so the day still differs until recordTrip stores the
        // current time, and calls before then keep zeroing.
        if (lastDay != currentDay) {
            ((AppStorage) AppController.getInstance().getStore().getStorage()).setLastScoreTime(lastTime);
            ((AppStorage) AppController.getInstance().getStore().getStorage()).setCurrentScore(0);
            ((AppStorage) AppController.getInstance().getStore().getStorage()).setCurrentDuration(0);
        }
    }
}
