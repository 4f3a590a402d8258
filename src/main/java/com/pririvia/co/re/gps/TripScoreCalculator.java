package com.pririvia.co.re.gps;

import com.pririvia.app.config.ScoringConfig;

/**
 * Turns a trip's event counts and speed shares into scores of 0..100. For each kind the risk is
 * scale * rate + offset, capped; the score is the number of entries of the kind's score table at
 * or above that risk. Acceleration, braking and cornering rates are events per second of driving,
 * speeding and low speed rates are the shares of the trip. The composite and gas scores are the
 * weighted means of the five scores.
 */
public class TripScoreCalculator {

    static final int ACCEL = 0;
    static final int BRAKE = 1;
    static final int CORNER = 2;
    static final int SPEEDING = 3;
    static final int LOW_SPEED = 4;

    long drivingTime;
    long duration;
    float maxSpeed;
    long lowSpeedTime;
    long[] eventCounts = new long[5];
    float speedingRatio;
    float lowSpeedRatio;
    float[] scales = new float[5];
    float[] offsets = new float[5];
    float[] caps = new float[5];
    // index 0 is the safety weight, 1 the gas weight
    float[][] weights = new float[5][2];
    float[][] thresholds = new float[5][0];
    float[] risks = new float[5];
    int[] scores = new int[5];

    public void reset() {
        drivingTime = 0L;
        duration = 0L;
        maxSpeed = 0.0f;
        lowSpeedTime = 0L;
        speedingRatio = 0.0f;
        lowSpeedRatio = 0.0f;
        for (int i = 0; i < 5; i++) {
            eventCounts[i] = 0L;
            scales[i] = 1.0f;
            offsets[i] = 0.0f;
            caps[i] = Float.MAX_VALUE;
            weights[i] = new float[2];
            thresholds[i] = new float[0];
            risks[i] = 0.0f;
            scores[i] = 100;
        }
    }

    public void setDrivingTime(long seconds) {
        drivingTime = seconds;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setLowSpeedTime(long seconds) {
        lowSpeedTime = seconds;
    }

    public void setAccelEventCount(long count) {
        eventCounts[ACCEL] = count;
    }

    public void setBrakeEventCount(long count) {
        eventCounts[BRAKE] = count;
    }

    public void setCornerEventCount(long count) {
        eventCounts[CORNER] = count;
    }

    public void setSpeedingEventCount(long count) {
        eventCounts[SPEEDING] = count;
    }

    public void setSpeedingRatio(float ratio) {
        speedingRatio = ratio;
    }

    public void setLowSpeedRatio(float ratio) {
        lowSpeedRatio = ratio;
    }

    public void setAccelScale(float value) {
        scales[ACCEL] = value;
    }

    public void setBrakeScale(float value) {
        scales[BRAKE] = value;
    }

    public void setCornerScale(float value) {
        scales[CORNER] = value;
    }

    public void setSpeedingScale(float value) {
        scales[SPEEDING] = value;
    }

    public void setLowSpeedScale(float value) {
        scales[LOW_SPEED] = value;
    }

    public void setAccelOffset(float value) {
        offsets[ACCEL] = value;
    }

    public void setBrakeOffset(float value) {
        offsets[BRAKE] = value;
    }

    public void setCornerOffset(float value) {
        offsets[CORNER] = value;
    }

    public void setSpeedingOffset(float value) {
        offsets[SPEEDING] = value;
    }

    public void setLowSpeedOffset(float value) {
        offsets[LOW_SPEED] = value;
    }

    public void setAccelCap(float value) {
        caps[ACCEL] = value;
    }

    public void setBrakeCap(float value) {
        caps[BRAKE] = value;
    }

    public void setCornerCap(float value) {
        caps[CORNER] = value;
    }

    public void setSpeedingCap(float value) {
        caps[SPEEDING] = value;
    }

    public void setLowSpeedCap(float value) {
        caps[LOW_SPEED] = value;
    }

    public void setAccelWeight(int index, float value) {
        setWeight(ACCEL, index, value);
    }

    public void setBrakeWeight(int index, float value) {
        setWeight(BRAKE, index, value);
    }

    public void setCornerWeight(int index, float value) {
        setWeight(CORNER, index, value);
    }

    public void setSpeedingWeight(int index, float value) {
        setWeight(SPEEDING, index, value);
    }

    public void setLowSpeedWeight(int index, float value) {
        setWeight(LOW_SPEED, index, value);
    }

    public void setAccelThreshold(int index, float value) {
        setThreshold(ACCEL, index, value);
    }

    public void setBrakeThreshold(int index, float value) {
        setThreshold(BRAKE, index, value);
    }

    public void setCornerThreshold(int index, float value) {
        setThreshold(CORNER, index, value);
    }

    public void setSpeedingThreshold(int index, float value) {
        setThreshold(SPEEDING, index, value);
    }

    public void setLowSpeedThreshold(int index, float value) {
        setThreshold(LOW_SPEED, index, value);
    }

    void setWeight(int kind, int index, float value) {
        if (index >= 0 && index < weights[kind].length) {
            weights[kind][index] = value;
        }
    }

    // the table grows to hold the index
    void setThreshold(int kind, int index, float value) {
        if (index < 0) {
            return;
        }
        if (index >= thresholds[kind].length) {
            float[] table = new float[index + 1];
            System.arraycopy(thresholds[kind], 0, table, 0, thresholds[kind].length);
            thresholds[kind] = table;
        }
        thresholds[kind][index] = value;
    }

    public void computeAccelRisk() {
        computeRisk(ACCEL, eventRate(ACCEL));
    }

    public void computeBrakeRisk() {
        computeRisk(BRAKE, eventRate(BRAKE));
    }

    public void computeCornerRisk() {
        computeRisk(CORNER, eventRate(CORNER));
    }

    public void computeSpeedingRisk() {
        computeRisk(SPEEDING, speedingRatio);
    }

    public void computeLowSpeedRisk() {
        computeRisk(LOW_SPEED, lowSpeedRatio);
    }

    // events per second of driving; no driving time gives 0
    float eventRate(int kind) {
        return drivingTime > 0 ? (float) eventCounts[kind] / drivingTime : 0.0f;
    }

    void computeRisk(int kind, float rate) {
        risks[kind] = Math.min(scales[kind] * rate + offsets[kind], caps[kind]);
    }

    public void normalizeAccelRisk() {
        normalizeRisk(ACCEL);
    }

    public void normalizeBrakeRisk() {
        normalizeRisk(BRAKE);
    }

    public void normalizeCornerRisk() {
        normalizeRisk(CORNER);
    }

    public void normalizeSpeedingRisk() {
        normalizeRisk(SPEEDING);
    }

    public void normalizeLowSpeedRisk() {
        normalizeRisk(LOW_SPEED);
    }

    /**
     * The score is the share, out of 100, of the table entries at or above the risk. The default
     * tables fall from a high value to 0.000 over 100 entries, so a risk of 0 scores 100. An
     * empty table scores 100.
     */
    void normalizeRisk(int kind) {
        float[] table = thresholds[kind];
        if (table.length == 0) {
            scores[kind] = 100;
            return;
        }
        int count = 0;
        for (float value : table) {
            if (value >= risks[kind]) {
                count++;
            }
        }
        scores[kind] = Math.round(100.0f * count / table.length);
    }

    public int getAccelScore() {
        return scores[ACCEL];
    }

    public int getBrakeScore() {
        return scores[BRAKE];
    }

    public int getCornerScore() {
        return scores[CORNER];
    }

    public int getSpeedingScore() {
        return scores[SPEEDING];
    }

    public int getLowSpeedScore() {
        return scores[LOW_SPEED];
    }

    public int getCompositeScore() {
        return weightedScore(0);
    }

    public int getGasScore() {
        return weightedScore(1);
    }

    // weighted mean of the five scores; with all weights 0 the plain mean
    int weightedScore(int weightIndex) {
        float sum = 0.0f;
        float weightSum = 0.0f;
        float plain = 0.0f;
        for (int i = 0; i < 5; i++) {
            sum += weights[i][weightIndex] * scores[i];
            weightSum += weights[i][weightIndex];
            plain += scores[i];
        }
        return Math.round(weightSum > 0.0f ? sum / weightSum : plain / 5);
    }

    /**
     * The scoring parameters of one trip, read from the scoring settings. A trip spent mostly at
     * 56 mph or more is scored with the highway tables and weights, any other with the city ones.
     * The thresholds are the score table; weights are the safety and the gas weight. Event rates
     * are taken per hour and shares in percent, the units of the tables, and each risk is capped
     * at the table's first (largest) entry.
     */
    public static class Params {
        private final float[][] thresholds = new float[5][];
        private final float[][] weights = new float[5][];
        private final float[] scales = {3600.0f, 3600.0f, 3600.0f, 100.0f, 100.0f};

        public Params(ScoringConfig config, boolean highway) {
            if (highway) {
                thresholds[ACCEL] = config.getAccScoreHiwayTable();
                thresholds[BRAKE] = config.getBrkScoreHiwayTable();
                thresholds[CORNER] = config.getCrnScoreHiwayTable();
                thresholds[SPEEDING] = config.getExSpeedScoreHiwayTable();
                thresholds[LOW_SPEED] = config.getLowSpeedScoreHiwayTable();
                weights[ACCEL] = new float[]{config.getAccScoreSafetyWeightHighway(), config.getAccScoreGasWeight()};
                weights[BRAKE] = new float[]{config.getBrkScoreSafetyWeightHighway(), config.getBrkScoreGasWeight()};
                weights[CORNER] = new float[]{config.getCrnScoreSafetyWeightHighway(), config.getCrnScoreGasWeight()};
                weights[SPEEDING] = new float[]{config.getExSpeedScoreSafetyWeightHighway(), config.getExSpeedScoreGasWeight()};
                weights[LOW_SPEED] = new float[]{config.getLowSpeedScoreSafetyWeightHighway(), config.getLowSpeedScoreGasWeight()};
            } else {
                thresholds[ACCEL] = config.getAccScoreCityTable();
                thresholds[BRAKE] = config.getBrkScoreCityTable();
                thresholds[CORNER] = config.getCrnScoreCityTable();
                thresholds[SPEEDING] = config.getExSpeedScoreCityTable();
                thresholds[LOW_SPEED] = config.getLowSpeedScoreCityTable();
                weights[ACCEL] = new float[]{config.getAccScoreSafetyWeightCity(), config.getAccScoreGasWeight()};
                weights[BRAKE] = new float[]{config.getBrkScoreSafetyWeightCity(), config.getBrkScoreGasWeight()};
                weights[CORNER] = new float[]{config.getCrnScoreSafetyWeightCity(), config.getCrnScoreGasWeight()};
                weights[SPEEDING] = new float[]{config.getExSpeedScoreSafetyWeightCity(), config.getExSpeedScoreGasWeight()};
                weights[LOW_SPEED] = new float[]{config.getLowSpeedScoreSafetyWeightCity(), config.getLowSpeedScoreGasWeight()};
            }
        }

        float cap(int kind) {
            return thresholds[kind].length > 0 ? thresholds[kind][0] : Float.MAX_VALUE;
        }

        public float getAccelScale() {
            return scales[ACCEL];
        }

        public float getBrakeScale() {
            return scales[BRAKE];
        }

        public float getCornerScale() {
            return scales[CORNER];
        }

        public float getSpeedingScale() {
            return scales[SPEEDING];
        }

        public float getLowSpeedScale() {
            return scales[LOW_SPEED];
        }

        public float getAccelOffset() {
            return 0.0f;
        }

        public float getBrakeOffset() {
            return 0.0f;
        }

        public float getCornerOffset() {
            return 0.0f;
        }

        public float getSpeedingOffset() {
            return 0.0f;
        }

        public float getLowSpeedOffset() {
            return 0.0f;
        }

        public float getAccelCap() {
            return cap(ACCEL);
        }

        public float getBrakeCap() {
            return cap(BRAKE);
        }

        public float getCornerCap() {
            return cap(CORNER);
        }

        public float getSpeedingCap() {
            return cap(SPEEDING);
        }

        public float getLowSpeedCap() {
            return cap(LOW_SPEED);
        }

        public float[] getAccelWeights() {
            return weights[ACCEL];
        }

        public float[] getBrakeWeights() {
            return weights[BRAKE];
        }

        public float[] getCornerWeights() {
            return weights[CORNER];
        }

        public float[] getSpeedingWeights() {
            return weights[SPEEDING];
        }

        public float[] getLowSpeedWeights() {
            return weights[LOW_SPEED];
        }

        public float[] getAccelThresholds() {
            return thresholds[ACCEL];
        }

        public float[] getBrakeThresholds() {
            return thresholds[BRAKE];
        }

        public float[] getCornerThresholds() {
            return thresholds[CORNER];
        }

        public float[] getSpeedingThresholds() {
            return thresholds[SPEEDING];
        }

        public float[] getLowSpeedThresholds() {
            return thresholds[LOW_SPEED];
        }
    }
}
