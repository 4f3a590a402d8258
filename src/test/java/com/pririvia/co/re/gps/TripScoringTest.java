package com.pririvia.co.re.gps;

import com.pririvia.app.config.ScoringConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules a trip's events and score rest on: how the accelerometer confirms a GPS candidate and
 * how counts become scores through the scoring settings' tables.
 */
@RunWith(RobolectricTestRunner.class)
public class TripScoringTest {

    @Test
    public void brakePeaksCountOncePerMinimumGapAndAboveThreshold() {
        ScoringConfig config = new ScoringConfig();
        AccelBuffer buffer = new AccelBuffer();
        buffer.reset();
        buffer.init();
        buffer.setBrakeThreshold(config.getBrkThresholdInG());
        buffer.setDuration(config.getMinTimeBetweenEventsMsec());
        // each candidate comes at the end of a second of braking
        long ts = feed(buffer, 0, 10000, 0f);
        ts = feed(buffer, ts, 1000, 0.45f);
        assertEquals(0.45f, buffer.getBrakePeak(ts), 0.01f);
        long first = buffer.getPeakTs();
        assertEquals("the peak is at the onset", 10020, first);
        ts = feed(buffer, ts, 6000, 0f);
        ts = feed(buffer, ts, 1000, 0.2f);
        assertEquals("below the threshold", 0f, buffer.getBrakePeak(ts), 0f);
        ts = feed(buffer, ts, 1000, 0f);
        ts = feed(buffer, ts, 1000, 0.5f);
        assertTrue(buffer.getBrakePeak(ts) > 0.4f);
        ts = feed(buffer, ts, 2000, 0f);
        ts = feed(buffer, ts, 1000, 0.45f);
        assertEquals("within 5 s of the last event", 0f, buffer.getBrakePeak(ts), 0f);
        assertEquals("no samples in the 3 s before", 0f, buffer.getBrakePeak(ts + 5000), 0f);
        assertEquals(2, buffer.getBrakeEventCount());

        // the trip ends before the second event
        buffer.trimAfter(first + 1);
        assertEquals(1, buffer.getBrakeEventCount());
    }

    // samples every 20 ms: gravity on z and the given deceleration along -y
    long feed(AccelBuffer buffer, long ts, long duration, float brakeG) {
        for (long end = ts + duration; ts < end; ts += 20) {
            buffer.addSample(ts + 20, 0f, -brakeG, 1f);
        }
        return ts;
    }

    @Test
    public void eventsPerHourAndSharesLowerScoresAlongTheTables() {
        // a city trip of 30 min without events or speeding
        TripScoreCalculator.Params params = new TripScoreCalculator.Params(new ScoringConfig(), false);
        TripScoreCalculator clean = score(params, 1800, 0, 0f);
        assertEquals(100, clean.getBrakeScore());
        assertEquals(100, clean.getCompositeScore());

        // 5 brakes in 30 min is 10 an hour: the city table holds 38 of its 100 entries at 10 or
        // more
        TripScoreCalculator braking = score(params, 1800, 5, 0f);
        assertEquals(38, braking.getBrakeScore());
        assertEquals(100, braking.getAccelScore());
        // city weights: accel 0.4, brake 0.5, corner 0.1
        assertEquals(69, braking.getCompositeScore());

        // speeding a quarter of the time: 25 lies between the 14 entries of 300 and the next of
        // 6.346
        TripScoreCalculator speeding = score(params, 1800, 0, 0.25f);
        assertEquals(14, speeding.getSpeedingScore());
        assertEquals("the city composite does not weigh speeding", 100, speeding.getCompositeScore());
        assertEquals("the gas score does", 74, speeding.getGasScore());
    }

    TripScoreCalculator score(TripScoreCalculator.Params params, long seconds, long brakes, float speedingRatio) {
        TripScoreCalculator calculator = new TripScoreCalculator();
        calculator.reset();
        calculator.setDrivingTime(seconds);
        calculator.setBrakeEventCount(brakes);
        calculator.setSpeedingRatio(speedingRatio);
        calculator.setBrakeScale(params.getBrakeScale());
        calculator.setBrakeCap(params.getBrakeCap());
        calculator.setSpeedingScale(params.getSpeedingScale());
        calculator.setSpeedingCap(params.getSpeedingCap());
        float[][] weights = {params.getAccelWeights(), params.getBrakeWeights(), params.getCornerWeights(), params.getSpeedingWeights(), params.getLowSpeedWeights()};
        float[][] tables = {params.getAccelThresholds(), params.getBrakeThresholds(), params.getCornerThresholds(), params.getSpeedingThresholds(), params.getLowSpeedThresholds()};
        for (int j = 0; j < 2; j++) {
            calculator.setAccelWeight(j, weights[0][j]);
            calculator.setBrakeWeight(j, weights[1][j]);
            calculator.setCornerWeight(j, weights[2][j]);
            calculator.setSpeedingWeight(j, weights[3][j]);
            calculator.setLowSpeedWeight(j, weights[4][j]);
        }
        for (int j = 0; j < tables[0].length; j++) {
            calculator.setAccelThreshold(j, tables[0][j]);
            calculator.setBrakeThreshold(j, tables[1][j]);
            calculator.setCornerThreshold(j, tables[2][j]);
            calculator.setSpeedingThreshold(j, tables[3][j]);
            calculator.setLowSpeedThreshold(j, tables[4][j]);
        }
        calculator.computeAccelRisk();
        calculator.computeBrakeRisk();
        calculator.computeCornerRisk();
        calculator.computeSpeedingRisk();
        calculator.computeLowSpeedRisk();
        calculator.normalizeAccelRisk();
        calculator.normalizeBrakeRisk();
        calculator.normalizeCornerRisk();
        calculator.normalizeSpeedingRisk();
        calculator.normalizeLowSpeedRisk();
        return calculator;
    }
}
