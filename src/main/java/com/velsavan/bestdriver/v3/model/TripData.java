/*
 * Extends the base trip record with results shown to the driver: green miles from the score and
 * distance, money saved on gas, a problem category, a two-line driving-style headline and six
 * tips. generateTips is the entry point. It creates the shared Random that
 * findProblematicCategoryIndex and the acceleration tip draw from, then fills the tip slots in a
 * fixed order. The main tip also sets problematicCategoryIndex and drivingStyle from the nested
 * Vocabulary, which holds headline and tip text keyed by category name and score range and picks
 * entries at random. Gson annotations name the serialized fields, and merge fills empty location
 * data from a TripRoute.
 */
package com.velsavan.bestdriver.v3.model;

import android.content.Context;

import com.pririvia.app.AppController;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;
import com.velsavan.bestdriver.app.DrvConfigurationWrapper;
import com.velsavan.bestdriver.v3.ui.BitmapUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class TripData extends BaseTripData {
    public static final String TAG = TripData.class.getCanonicalName();
    /**
     * Title and body pair shown as one tip; the no-argument constructor leaves both null until the
     * annotated fields are filled by deserialization.
     */
    public static class Tip {
        @SerializedName("title")
        private String title;
        @SerializedName("tip")
        private String tip;

        public Tip() {
        }

        public Tip(String title, String tip) {
            this.title = title;
            this.tip = tip;
        }

        public String getTitle() {
            return title;
        }

        public String getTip() {
            return tip;
        }
    }
    /**
     * Text bank whose maps come from the annotated serialized fields; its constructor is private,
     * so callers obtain it through DrvConfigurationWrapper.getVocabulary instead of building it.
     */
    public static class Vocabulary {
        private Vocabulary() {
        }

        /**
         * Two levels. The outer key is "first_line" or "second_line". The inner key is a category
         * name from getVocKeyByCategoryIndex or a range from getScoreRangeKey, and each leaf list
         * holds candidate lines.
         */
        @SerializedName("headlines")
        private HashMap<String, HashMap<String, ArrayList<String>>> headlines;
        /**
         * Tip lists keyed by the same category names, including "no_problem", which is used for
         * index -1.
         */
        @SerializedName("tips")
        private HashMap<String, ArrayList<Tip>> tips;

        /**
         * Transient, so serialization skips it; every random pick in this class draws from it.
         */
        private transient Random random = new Random();

        /**
         * Looks up the category key under "first_line" and returns a random entry. The key must be
         * present and its list non-empty, since a missing key yields null and Random.nextInt(0)
         * throws.
         */
        private String getStyleFirstLine(int problematicCategoryIndex) {
            String problematicCategory = getVocKeyByCategoryIndex(problematicCategoryIndex);
            ArrayList<String> strings = headlines.get("first_line").get(problematicCategory);
            int index = random.nextInt(strings.size());
            return strings.get(index);
        }

        /**
         * Same random pick as the first line, keyed instead by the score range of mainScore under
         * "second_line".
         */
        private String getStyleSecondLine(int mainScore) {
            String scoreInterval = getScoreRangeKey(mainScore);
            ArrayList<String> strings = headlines.get("second_line").get(scoreInterval);
            int index = random.nextInt(strings.size());
            return strings.get(index);
        }

        /**
         * Buckets the score against two config values, checked in order: below getHarshEventLimit
         * is "poor", below getMaxSpeed is "average", otherwise "good". Example: with values 60 and
         * 80, a score of 70 gives "average" and 80 gives "good".
         */
        private String getScoreRangeKey(int mainScore) {
            String scoreInterval;
            if (mainScore < AppController.getInstance().getStore().getConfig().getHarshEventLimit()) {
                scoreInterval = "poor";
            } else if (mainScore < AppController.getInstance().getStore().getConfig().getMaxSpeed()) {
                scoreInterval = "average";
            } else
                scoreInterval = "good";
            return scoreInterval;
        }

        /**
         * Returns a random Tip from the list for the category key; index -1 draws from the
         * "no_problem" list.
         */
        private Tip getTipForCategory(int problematicCategoryIndex) {
            String problematicCategory = getVocKeyByCategoryIndex(problematicCategoryIndex);
            ArrayList<Tip> strings = tips.get(problematicCategory);
            int index = random.nextInt(strings.size());
            return strings.get(index);
        }

        /**
         * Maps a ScoreIndices ordinal to a vocabulary key. Any negative index, and any enum value
         * the switch does not list, stays "no_problem". Example: the ordinal of braking gives
         * "brake".
         */
        private String getVocKeyByCategoryIndex(int problematicCategoryIndex) {
            String problematicCategory = "no_problem";
            if (problematicCategoryIndex >= 0) {
                switch (ScoreIndices.values()[problematicCategoryIndex]) {
                case acceleration:
                    problematicCategory = "accel";
                    break;
                case braking:
                    problematicCategory = "brake";
                    break;
                case cornering:
                    problematicCategory = "corner";
                    break;
                case speeding:
                    problematicCategory = "high_speed";
                    break;
                case lowspeed:
                    problematicCategory = "low_speed";
                    break;
                }
            }
            return problematicCategory;
        }
    }
    /**
     * Shared by findProblematicCategoryIndex and generateAccelerationTip. It stays null until
     * generateTips or updateProblems creates it, so one of those must run first. Transient keeps
     * it out of serialization.
     */
    private transient Random rand;
    /**
     * Six slots in the order generateTips writes them: main, acceleration, braking, cornering,
     * speeding, gas.
     */
    @SerializedName("tips")
    private Tip[] tips;
    @SerializedName("greenMiles")
    private float greenMiles;
    /**
     * Written by generateGasTip and never below 0.1 there.
     */
    @SerializedName("savedMoney")
    private float savedMoney;
    /**
     * Stays 0 unless generateGasTip takes the branch that lists avoidable factors.
     */
    @SerializedName("potentialSavings")
    private float potentialSavings;
    /**
     * -1 means no problem category, either because the score is above 85 or because nothing has
     * computed it yet; otherwise it is a ScoreIndices ordinal chosen by
     * findProblematicCategoryIndex.
     */
    @SerializedName("problematicCategoryIndex")
    private int problematicCategoryIndex = -1;
    /**
     * Two lines joined by a newline, set only when generateMainTip has a vocabulary.
     */
    @SerializedName("drivingStyle")
    private String drivingStyle;

    //////////////////////  CONSTRUCTORS  //////////////////////
    public TripData(long detectionTime, long minute, double distance, DrvLocation pauseLocation) {
        // Both constructors pass the current config's getAlgoMode value, read at construction
        // time, to the base class.
        super(detectionTime, minute, distance, pauseLocation,
                               AppController.getInstance().getStore().getConfig().getAlgoMode());
    }

    public TripData(long detectionTime, long tripId, double distance, DrvLocation pauseLocation, int transportationModeId) {
        super(detectionTime, tripId, distance, pauseLocation,
                AppController.getInstance().getStore().getConfig().getAlgoMode(), transportationModeId);
    }

    //////////////////////  METHODS  //////////////////////
    @Override
    public void setScores(int score, int[] categoryScores) {
        super.setScores(score, categoryScores);

        // Green miles are the part of the distance matching the score percentage. Example: score
        // 80 over a distance of 12.5 gives 80 * 12.5 / 100 = 10.0.
        greenMiles = (float) (score * this.distance / 100.0);
    }

    @Override
    public void fillSummaryWithSpecificData(Map summary) {
        // Keeps two decimals by truncating, not rounding: 3.4567 becomes 345 hundredths and then
        // 3.45.
        summary.put("greenMiles", ((long) (greenMiles * 100.0)) / 100D);
    }

    /**
     * The call order matters. rand must exist before the main and acceleration tips draw from it,
     * and generateMainTip updates problematicCategoryIndex and drivingStyle as a side effect. The
     * two durations are multiplied by 1000 before going to the speeding and gas tips, which format
     * them with BitmapUtils.formatElapsed.
     */
    public void generateTips(Context context, int highSpeedDuration, int lowSpeedDuration) {
        rand = new Random();
        tips = new Tip[6];
        tips[0] = generateMainTip(context);
        tips[1] = generateAccelerationTip();
        tips[2] = generateBrakingTip();
        tips[3] = generateTurnTip();
        tips[4] = generateSpeedingTip(highSpeedDuration*1000);
        tips[5] = generateGasTip(highSpeedDuration*1000, lowSpeedDuration*1000);
    }

    //////////////////////  GETTERS/SETTERS  //////////////////////
    public Tip[] getTips() {
        return tips;
    }

    /**
     * Drivers get the stored vocabulary headline, which is null if no vocabulary was available.
     * Other roles get a fixed uppercase label, and any role the switch does not list falls through
     * to the stored headline.
     */
    public String getDrivingStyle() {
        if (this.getRole() == UserRole.driver) {
            return drivingStyle;
        } else {
            switch (role) {
                case airplain: return "AN AIRPLANE FLIGHT";
                case boat: return "A BOAT RIDE";
                case bus: return "A BUS RIDE";
                case train: return "A TRAIN RIDE";
                case taxi: return "A TAXI RIDE";
                case other_vehicle: return "OTHER VEHICLE";
                case passenger: return "PASSENGER";
            }
        }
        return drivingStyle;
    }

    public void setTips(Tip[] tips) {
        this.tips = tips;
    }

    public void setGreenMiles(float greenMiles) {
        this.greenMiles = greenMiles;
    }

    public void setSavedMoney(float savedMoney) {
        this.savedMoney = savedMoney;
    }

    public void setPotentialSavings(float potentialSavings) {
        this.potentialSavings = potentialSavings;
    }

    public void setProblematicCategoryIndex(int problematicCategoryIndex) {
        this.problematicCategoryIndex = problematicCategoryIndex;
    }

    public void setDrivingStyle(String drivingStyle) {
        this.drivingStyle = drivingStyle;
    }

    public float getGreenMiles() {
        return greenMiles;
    }

    public float getSavedMoney() {
        return savedMoney;
    }

    public float getPotentialSavings() {
        return potentialSavings;
    }

    public int getProblematicCategoryIndex() {
        return problematicCategoryIndex;
    }

    @Override
    public TripHistoryDataItem buildHistoryData() {
        // For non-driver trips, history items carry the role label from getDrivingStyle rather
        // than the raw headline.
        return new TripHistoryDataItem(getDrivingStyle(), mainScore, tripDetectionTime, startTime, duration, distance, role);
    }

    public TripHistoryDataItem buildHistoryData(boolean read) {
        TripHistoryDataItem item = buildHistoryData();
        if (read)
            item.makeRead();
        return item;
    }

    //////////////////////  HELPERS  //////////////////////
    private void generateDrivingStyle(int problematicCategoryIndex, int mainScore, Vocabulary vocabulary) {
        // The first line follows the problem category and the second the score range, so
        // problematicCategoryIndex must be computed before this call.
        drivingStyle = vocabulary.getStyleFirstLine(problematicCategoryIndex) + "\n" +
                       vocabulary.getStyleSecondLine(mainScore);
    }

    /**
     * Without a vocabulary it returns a fixed tip and leaves problematicCategoryIndex and
     * drivingStyle as they were. Otherwise it recomputes the category, builds the headline and
     * picks a tip for that category.
     */
    private Tip generateMainTip(Context context) {
        DrvConfigurationWrapper store = (DrvConfigurationWrapper) AppController.getInstance().getStore().getConfig();
        Vocabulary vocabulary = store.getVocabulary(context);
        Tip mainTip = null;
        if (vocabulary == null) {
            mainTip = new Tip("General tip", "Be careful while driving!");
        } else {
            problematicCategoryIndex = findProblematicCategoryIndex();
            generateDrivingStyle(problematicCategoryIndex, mainScore, vocabulary);
            mainTip = vocabulary.getTipForCategory(problematicCategoryIndex);
        }

        return mainTip;
    }

    /**
     * Static variant that needs no trip: it passes -1 to draw from the "no_problem" tips, or
     * returns a fixed tip when no vocabulary is loaded.
     */
    public static Tip generateGeneralTip(Context context) {
        DrvConfigurationWrapper store = (DrvConfigurationWrapper) AppController.getInstance().getStore().getConfig();
        Vocabulary vocabulary = store.getVocabulary(context);
        if (vocabulary == null) {
            return new Tip("Driving tip", "Be careful while driving!");
        } else {
            return vocabulary.getTipForCategory(-1);
        }
    }

    /**
     * Recomputes only the category index, creating a new Random first because
     * findProblematicCategoryIndex draws from rand.
     */
    public void updateProblems() {
        rand = new Random();
        problematicCategoryIndex = findProblematicCategoryIndex();
    }

    /**
     * Scores above 85 mean no problem and give -1. Otherwise it takes every score except the last
     * two, finds the lowest, masks it with MAX_VALUE and finds the next lowest; if that next one
     * is 100, only the lowest is used. It then picks one of the two at random. Example: considered
     * scores {70, 90, 60, 100, 100} give indices 2 and then 0, so the result is 2 or 0; {60, 100,
     * 100} gives 0 either way.
     */
    private int findProblematicCategoryIndex() {
        if (mainScore > 85) {
            return -1;
        }

        int maxg = 0;
        int maxi = 0;

        int[] dups = new int[scores.length - 2];
        System.arraycopy(scores, 0, dups, 0, scores.length - 2);
        maxi = findMinIndex(dups);
        dups[maxi] = Integer.MAX_VALUE;
        maxg = findMinIndex(dups);
        if (dups[maxg] == 100) {
            maxg = maxi;
        }

        int[] g = {maxi, maxg};
        // nextInt(100) % 2 is 0 for 50 of the 100 values and 1 for the other 50, so each candidate
        // has equal odds.
        int index = rand.nextInt(100) % 2;
        return g[index];
    }

    /**
     * Returns the first index holding the smallest value, because the comparison is strict; an
     * array of all MAX_VALUE yields 0.
     */
    private int findMinIndex(int[] dups) {
        int maxg = Integer.MAX_VALUE;
        int maxi = 0;
        for (int i = 0; i < dups.length; i++) {
            if (dups[i] < maxg) {
                maxg = dups[i];
                maxi = i;
            }
        }
        return maxi;
    }

    /**
     * Event lists are looked up by key, with 1 for acceleration; a null list means there were no
     * such events.
     */
    private Tip generateAccelerationTip() {
        Tip tip = null;
        // There were no acceleration events
        if (events.get(1) == null) {
            tip = new Tip("Acceleration score: " + scores[ScoreIndices.acceleration.ordinal()],
                          "Great job on handling the acceleration!");
        } else {
            // The suggested delay is random, not derived from the events: 1 plus nextInt(10)/10
            // gives 1.0 to 1.9, for example 1.3 when nextInt returns 3.
            float speedDecrease = 1 + rand.nextInt(10) / 10.0f;
            String speedDecreaseStr = String.format(Locale.US, "%.1f", speedDecrease);

            String duration = BitmapUtils.formatElapsed(this.duration);
            int events_count = events.get(1).size();

            String title = "Acceleration score: " +
                            scores[ScoreIndices.acceleration.ordinal()];
            String tipToAchieve = "Gain target speed slower by " + speedDecreaseStr + " sec. " +
                                  "During your trip of " + duration + " " +
                                  "you made " + events_count + " fast acceleration(s)\n";

            tip = new Tip(title, tipToAchieve);
        }
        return tip;
    }

    /**
     * Uses the events stored under key 2.
     */
    private Tip generateBrakingTip() {
        Tip tip;
        // There were no brake events
        if (events.get(2) == null) {
            tip = new Tip("Braking score: " + scores[ScoreIndices.braking.ordinal()],
                          "Great job on handling the brakes!");
        } else {
            List<TripEvent> list = events.get(2);

            float speedDecrease = 0;
            for (TripEvent event : list) {
                // Each event adds 8 plus twice (3 minus its severity), and the sum is averaged.
                // Example: severities 1 and 3 add 12 and 8, an average of 10.0.
                speedDecrease += 8 + (3 - event.getSeverity())*2;
            }
            speedDecrease /= list.size();
            String speedDecreaseStr = String.format(Locale.US, "%.1f", speedDecrease);

            String duration = BitmapUtils.formatElapsed(this.duration);
            int events_count = list.size();
            
            String title = "Braking score: " +
                              scores[ScoreIndices.braking.ordinal()];
            String tipToAddress = "Drive " + speedDecreaseStr + " mph slower. " +
                                  "During your trip of " + duration + " " +
                                  "you made " + events_count + " hard brake(s)\n";

            tip = new Tip(title, tipToAddress);
        }
        return tip;
    }

    /**
     * Uses the events stored under key 3.
     */
    private Tip generateTurnTip() {
        Tip tip = null;
        // There were no corner events
        if (events.get(3) == null) {
            tip = new Tip("Cornering score: " + scores[ScoreIndices.cornering.ordinal()],
                          "Fantastic cornering skills!");
        } else {
            List<TripEvent> list = events.get(3);

            int maxSpeed = 0;
            for (TripEvent event : list) {
                maxSpeed = Math.max(maxSpeed, event.getSpeed());
            }
            // Suggests the fastest event speed minus the config's getStopDurationSeconds value,
            // but never less than 5. Example: a top speed of 30 and a config value of 20 give 10,
            // while a config value of 28 gives 5.
            int speedDecrease = Math.max(5,
                    maxSpeed - AppController.getInstance().getStore().getConfig().getStopDurationSeconds());

            String duration = BitmapUtils.formatElapsed(this.duration);
            int events_count = list.size();

            String title = "Cornering score: " +
                              scores[ScoreIndices.cornering.ordinal()];
            String tipToAddress = "Slow your turns by " + speedDecrease + " mph to perfect " +
                                  "your cornering. During your trip of " + duration + " " +
                                  "you made " + events_count + " sharp turn(s)\n";

            tip = new Tip(title, tipToAddress);
        }
        return tip;
    }

    /**
     * The duration parameter shadows the trip's duration field. It holds the scaled high-speed
     * duration from generateTips, so the message reports time spent above the limit, not trip
     * length. Uses the events stored under key 4.
     */
    private Tip generateSpeedingTip(int duration) {
        Tip tip = null;
        // There were no speeding events
        if (events.get(4) == null) {
            tip = new Tip("Speeding score: " + scores[ScoreIndices.speeding.ordinal()],
                          "Good job on keeping a safe speed!");
        } else {
            List<TripEvent> list = events.get(4);

            int maxSpeed = 0;
            for (TripEvent event : list) {
                maxSpeed = Math.max(maxSpeed, event.getSpeed());
            }
            // Same floor of 5 as cornering, measured against getAlgoMode, which the message also
            // shows as the speed limit.
            int speedDecrease = Math.max(5,
                    maxSpeed - AppController.getInstance().getStore().getConfig().getAlgoMode());

            String drivingDuration = BitmapUtils.formatElapsed(duration);
            int overLimit = AppController.getInstance().getStore().getConfig().getAlgoMode();

            String title = "Speeding score: " +
                              scores[ScoreIndices.speeding.ordinal()];
            String tipToAvoid = "Slow your speed down by " + speedDecrease + " mph to " +
                                "prevent speeding. You drove for " + drivingDuration + " " +
                                "at speed over " + overLimit + " mph\n";

            tip = new Tip(title, tipToAvoid);
        }
        return tip;
    }

    /**
     * Builds a list of factors from event counts and durations, estimates money saved and, when
     * the gas score is low enough, money that could have been saved.
     */
    private Tip generateGasTip(int highSpeedDuration, int lowSpeedDuration) {
        int accelerationCount = 0;
        if (events.get(1) != null) {
            accelerationCount = events.get(1).size();
        }
        int brakingCount = 0;
        if (events.get(2) != null) {
            brakingCount = events.get(2).size();
        }

        final StringBuilder factors = new StringBuilder();
        // Each factor line is added only when its count or duration is positive; the low-speed
        // line also needs the lowspeed score to be at or below getHighSpeedThreshold.
        if (highSpeedDuration > 0) {
            factors.append("\nSpeeding over ").append(AppController.getInstance().getStore().getConfig().getAlgoMode()).append(" mph").
                    append(" for ").append(BitmapUtils.formatElapsed(highSpeedDuration)).append(".");
        }
        if (accelerationCount > 0) {
            factors.append("\nAccelerating too fast ").append(accelerationCount).append(" time(s)");
        }
        if (brakingCount > 0) {
            factors.append("\nBraking too hard ").append(brakingCount).append(" time(s)");
        }
        if (lowSpeedDuration > 0 && scores[ScoreIndices.lowspeed.ordinal()] <= AppController.getInstance().getStore().getConfig().getHighSpeedThreshold()) {
            factors.append("\nDriving under ").append(AppController.getInstance().getStore().getConfig().getLowSpeedThreshold()).append(" mph").
                    append(" for ").append(BitmapUtils.formatElapsed(lowSpeedDuration)).append(".");
        }

        // Upper bound for savings: distance divided by getTripGapHours, times
        // getAccelerationThreshold. Example: a distance of 20 with config values 4 and 2 gives 10.
        float maxEndangeredSaved = ((float) this.distance / AppController.getInstance().getStore().getConfig().getTripGapHours()) * AppController.getInstance().getStore().getConfig().getAccelerationThreshold();

        int gasScore = scores[ScoreIndices.gas.ordinal()];
        // Clamping to 51 keeps the savings factor above zero for low scores; the branch test below
        // still uses the unclamped score.
        gasScore = Math.max(51, gasScore);

        // (gasScore - 50) / 50.0 runs from 0.02 at 51 to 1 at 100, and the result is floored at
        // 0.1. Example: 100 with a bound of 10 gives 1 * 0.3 * 10 = 3.0.
        savedMoney = Math.max(0.1f, (float) (((gasScore - 50) / 50.0) * 0.3 * maxEndangeredSaved));
        Tip tip = null;
        // Praise is shown when there is nothing to list or the raw gas score is above
        // getHighSpeedThreshold; otherwise the tip lists the factors.
        if (factors.length() == 0 || scores[ScoreIndices.gas.ordinal()] > AppController.getInstance().getStore().getConfig().getHighSpeedThreshold()) {
            tip = new Tip("Saved on gas: " + formatMoneySmart(savedMoney),
                          "Good job on being fuel efficient!");
        } else {
            // Lost savings grow as the score drops: a bound of 10 and a gas score of 70 give 10 *
            // 0.3 * 30 / 50 = 1.8. At a score of 100 the value is 0 and the 0.1 floor is skipped.
            potentialSavings = (float) (maxEndangeredSaved*0.3f*(100 - gasScore)/50.0f);
            if (gasScore < 100) {
                potentialSavings = Math.max(0.1f, potentialSavings);
            }

            String avoid = factors.toString();
            // The factor text is kept aside and the builder is cleared and reused, so the savings
            // sentence comes before the factors.
            factors.delete(0, factors.length());
            factors.append("You could have saved ").append(formatMoneySmart(potentialSavings)).append(" more by avoiding:").append(avoid);
            tip = new Tip("Saved on gas:" + formatMoneySmart(savedMoney), factors.toString());
        }
        return tip;
    }

    /**
     * One decimal, with the leading zero dropped below 1: 0.4 gives "$.4" and 2.34 gives "$2.3".
     */
    private String formatMoneySmart(float savedMoney) {
        String money = String.format(Locale.US, "%.1f", savedMoney);
        return "$" + (savedMoney < 1 ? money.replace("0.", ".") : money);
    }

    /**
     * Fills location data from the route only while endLocation is still zero, so a trip that
     * already has an end keeps its own data. Each non-null route point replaces its field with a
     * DrvLocation built with 0.0 as the third value.
     */
    public void merge(TripRoute tripRoute) {
        if (endLocation.isZero()) {
            if (tripRoute.getEndPoint() != null) {
                endLocation = new DrvLocation(tripRoute.getEndPoint().latitude, tripRoute.getEndPoint().longitude, 0.0);
            }
            if (tripRoute.getCurrentPoint() != null) {
                tripDetectionLocation = new DrvLocation(tripRoute.getCurrentPoint().latitude, tripRoute.getCurrentPoint().longitude, 0.0);
            }
            if (tripRoute.getStartPoint() != null) {
                prevTripEndLocation = new DrvLocation(tripRoute.getStartPoint().latitude, tripRoute.getStartPoint().longitude, 0.0);
            }
            if (tripRoute.getPoints() != null) {
                // A new list replaces the old one; the old size serves only as the initial
                // capacity.
                locations = new ArrayList<DrvLocation>(locations.size());
                for (LatLng point : tripRoute.getPoints()) {
                    locations.add(new DrvLocation(point));
                }
            }
        }
    }
}
