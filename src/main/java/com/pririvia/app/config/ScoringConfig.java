/*
 * Holds sensor thresholds and scoring parameters read by Gson under the shown JSON keys, with
 * every value stored as a string and turned into a number only when a getter is called. The
 * constructor fills every map with built-in defaults. Gson builds the object through the
 * no-argument constructor and then sets only the fields present in the JSON, so a key such as
 * coreModulesInit or scoring replaces the whole default nested object rather than merging into it.
 * Typed getters look up fixed keys in the nested SensorThresholds and ScoringTables maps through
 * parseInt, parseFloat and parseFloatArray. Those helpers turn missing or malformed values into
 * zero or an empty array.
 */
package com.pririvia.app.config;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class ScoringConfig {
    /**
     * Canonical name of this class, evaluated once when the class loads.
     */
    public static final String CLASS_NAME = ScoringConfig.class.getCanonicalName();

    /**
     * The field initializer runs first and the constructor then overwrites it, so a new instance,
     * or one deserialized from JSON without this key, reports "1".
     */
    @SerializedName("algoParamVersion")
    public String algoParamVersion = "0";

    // sensorRates
    @SerializedName("sensorRates")
    private Map<String, String> sensorRates;

    // severityThresholds
    @SerializedName("severityThresholds")
    private Map<String, String[]> severityThresholds;

    /**
     * Read from the JSON key coreModulesInit; the GPS, gyro and accel getters all go through this
     * object.
     */
    @SerializedName("coreModulesInit")
    private SensorThresholds thresholds;

    @SerializedName("minScores")
    private Map<String, String> minScores;

    /**
     * Source of every weight getter and every table getter below.
     */
    @SerializedName("scoring")
    private ScoringTables scoring;

    /**
     * The SensorThresholds and ScoringTables constructors set no maps, so these defaults exist
     * only because this constructor creates each map before filling it.
     */
    public ScoringConfig() {
        algoParamVersion = "1";
        // sensorRates
        sensorRates = new HashMap<>(2);
        // Default rates for the two sensor keys; like every value in these maps they are kept as
        // strings.
        sensorRates.put("Accel", "30");
        sensorRates.put("Gyro", "30");
        // severityThresholds
        severityThresholds = new HashMap<>(4);
        // Each severity key maps to three string levels in ascending order; ExSpeed uses larger
        // levels than the other three keys.
        severityThresholds.put("Accel", new String[] { "0.2", "0.4", "0.45" });
        severityThresholds.put("Brake", new String[] { "0.2", "0.4", "0.45" });
        severityThresholds.put("Corner", new String[] { "0.2", "0.4", "0.45" });
        severityThresholds.put("ExSpeed", new String[] { "75", "85", "90" });
        // sensorThresholds
        thresholds = new SensorThresholds();
        // gpsParams
        thresholds.gpsParams = new HashMap<>(7);
        // Defaults for the GPS getters, all read with parseInt, so each must be a whole number; a
        // value such as "75.5" would make getExSpeedGpsThreshold return 0.
        thresholds.gpsParams.put("fExSpdGpsTreshInMphs", "75");
        thresholds.gpsParams.put("fAccCandGpsTresh", "5");
        // Integer.parseInt accepts the leading minus sign, so getBrkCandGpsThreshold returns -5
        // from this default.
        thresholds.gpsParams.put("fBrkCandGpsTresh", "-5");
        thresholds.gpsParams.put("fMinAngle", "60");
        thresholds.gpsParams.put("fLegDistanceM", "50");
        thresholds.gpsParams.put("nMaxValidGPSAccuracy", "50");
        thresholds.gpsParams.put("nMinSpeedForLegDistCalcMPH", "3");
        thresholds.gpsParams.put("nGpsFilterSpeedLowerLimitMPH", "3");
        thresholds.gpsParams.put("nGpsFilterSpeedUpperLimitMPH", "15");
        // gyroParams
        thresholds.gyroParams = new HashMap<>(3);
        // Keys here, including fMaxnAngleDeg, must match the getter lookups character for
        // character; a key spelled differently reads as missing and yields 0.
        thresholds.gyroParams.put("fMinAngleDeg", "70");
        thresholds.gyroParams.put("fMaxnAngleDeg", "120");
        thresholds.gyroParams.put("nnDeltaAngleDurMsec", "2000");
        // accelParams
        thresholds.accelParams = new HashMap<>(3);
        // The two G thresholds are read with parseFloat, so "0.25" becomes 0.25f, while the event
        // gap is read with parseInt.
        thresholds.accelParams.put("fAccTreshInG", "0.25");
        thresholds.accelParams.put("fBrkTreshInG", "0.25");
        thresholds.accelParams.put("nnMinTimeBetweenEventsMsec", "5000");
        // minScores
        minScores = new HashMap<>();
        minScores.put("Aceel", "0");
        minScores.put("Brake", "0");
        minScores.put("Corner", "0");
        minScores.put("ExSpeed", "0");
        minScores.put("LowSpeed", "0");
        // scoring
        scoring = new ScoringTables();
        // weights
        scoring.weights = new HashMap<>(15);
        // The highway safety weights 0.2, 0.1, 0.0, 0.7 and 0 sum to 1.0; the city set (0.4, 0.5,
        // 0.1, 0, 0) and the gas set (0.2, 0, 0, 0.3, 0.5) also sum to 1.0.
        scoring.weights.put("accScoreSafetyWeightHighway", "0.2");
        scoring.weights.put("brkScoreSafetyWeightHighway", "0.1");
        scoring.weights.put("crnScoreSafetyWeightHighway", "0.0");
        scoring.weights.put("exSpeedScoreSafetyWeightHighway", "0.7");
        scoring.weights.put("lowSpeedScoreSafetyWeightHighway", "0");
        scoring.weights.put("accScoreSafetyWeightCity", "0.4");
        scoring.weights.put("brkScoreSafetyWeightCity", "0.5");
        scoring.weights.put("crnScoreSafetyWeightCity", "0.1");
        scoring.weights.put("exSpeedScoreSafetyWeightCity", "0");
        scoring.weights.put("lowSpeedScoreSafetyWeightCity", "0");
        scoring.weights.put("accScoreGasWeight", "0.2");
        scoring.weights.put("brkScoreGasWeight", "0");
        scoring.weights.put("crnScoreGasWeight", "0");
        scoring.weights.put("exSpeedScoreGasWeight", "0.3");
        scoring.weights.put("lowSpeedScoreGasWeight", "0.5");
        // scoreFunctions
        scoring.scoreFunctions = new HashMap<>(10);
        // Each table is one comma-separated string that parseFloatArray splits into a float array
        // in the listed order; every default table starts with a run of one repeated large value
        // and ends at 0.000.
        scoring.scoreFunctions.put("accScoreHiwayTable", "180.171,180.171,180.171,180.171,180.171,180.171,180.171,180.171,180.171,180.171,180.171,180.171,180.171,180.171,9.009,8.922,8.835,8.748,8.662,8.575,8.488,8.401,8.315,8.228,8.168,8.108,8.048,7.988,7.928,7.867,7.807,7.747,7.687,7.627,7.560,7.494,7.427,7.360,7.294,7.227,7.160,7.093,7.027,6.941,6.855,6.769,6.683,6.598,6.512,6.426,6.306,6.186,6.066,5.946,5.826,5.675,5.525,5.375,5.225,5.025,4.825,4.624,4.424,4.224,4.024,3.724,3.423,3.123,2.823,2.522,2.222,1.622,1.441,1.261,1.171,1.081,0.991,0.901,0.811,0.721,0.631,0.541,0.480,0.420,0.360,0.324,0.288,0.252,0.216,0.180,0.162,0.144,0.126,0.108,0.090,0.072,0.054,0.036,0.018,0.000");
        scoring.scoreFunctions.put("brkScoreHiwayTable", "225.250,225.250,225.250,225.250,225.250,225.250,225.250,225.250,225.250,225.250,225.250,225.250,225.250,225.250,10.887,10.812,10.737,10.662,10.587,10.512,10.437,10.362,10.286,10.203,10.120,10.036,9.953,9.869,9.786,9.702,9.619,9.536,9.452,9.369,9.285,9.202,9.118,9.035,8.952,8.868,8.785,8.678,8.570,8.463,8.356,8.248,8.141,8.034,7.846,7.659,7.471,7.283,7.133,6.983,6.833,6.682,6.532,6.282,6.032,5.781,5.406,5.031,4.655,4.280,3.904,3.529,3.154,2.778,2.027,1.802,1.577,1.352,1.239,1.126,1.014,0.901,0.826,0.751,0.676,0.601,0.526,0.451,0.394,0.338,0.282,0.225,0.209,0.193,0.177,0.161,0.145,0.129,0.113,0.097,0.080,0.064,0.048,0.032,0.016,0.000");
        scoring.scoreFunctions.put("crnScoreHiwayTable", "1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,90.883,83.006,82.456,81.905,81.354,80.803,80.252,79.702,79.151,78.600,78.049,77.498,76.948,76.274,75.601,74.928,74.255,73.581,72.908,72.235,71.562,70.889,70.215,69.542,68.869,68.196,67.523,66.849,66.176,65.503,64.830,63.618,62.406,61.194,59.983,58.771,57.256,55.742,54.227,52.712,51.197,49.683,48.168,46.653,43.624,40.594,38.575,36.555,34.536,31.506,28.477,25.447,22.418,19.388,16.359,14.541,12.724,10.906,10.300,9.694,9.088,8.179,7.271,6.362,5.453,4.999,4.544,4.090,3.635,3.272,2.908,2.545,2.181,1.818,0.909,0.000");
        scoring.scoreFunctions.put("exSpeedScoreHiwayTable", "300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,5.142,5.053,4.964,4.875,4.786,4.697,4.662,4.628,4.594,4.560,4.525,4.491,4.457,4.422,4.388,4.354,4.320,4.285,4.251,4.217,4.183,4.148,4.114,4.080,4.045,4.011,3.968,3.925,3.883,3.840,3.797,3.754,3.711,3.668,3.583,3.497,3.411,3.325,3.257,3.188,3.120,3.051,2.983,2.868,2.754,2.640,2.468,2.297,2.183,2.068,1.954,1.783,1.611,1.440,1.268,0.926,0.874,0.823,0.720,0.617,0.566,0.514,0.463,0.411,0.377,0.343,0.309,0.274,0.240,0.206,0.185,0.165,0.144,0.123,0.103,0.086,0.069,0.051,0.034,0.017,0.000");
        scoring.scoreFunctions.put("lowSpeedScoreHiwayTable", "2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,2056.490,102.825,101.042,99.260,97.478,95.695,93.913,93.228,92.542,91.857,91.171,90.486,89.800,89.115,88.429,87.744,87.058,86.373,85.687,85.002,84.316,83.631,82.945,82.260,81.574,80.889,80.203,79.346,78.489,77.632,76.776,75.919,75.062,74.205,73.348,71.634,69.921,68.207,66.493,65.122,63.751,62.380,61.009,59.638,57.353,55.068,52.783,49.356,45.928,43.643,41.358,39.073,35.646,32.218,28.791,25.363,18.508,17.480,16.452,14.395,12.339,11.311,10.282,9.254,8.226,7.540,6.855,6.169,5.484,4.798,4.113,3.702,3.290,2.879,2.468,2.056,1.714,1.371,1.028,0.685,0.343,0.000");
        scoring.scoreFunctions.put("accScoreCityTable", "200.190,200.190,200.190,200.190,200.190,200.190,200.190,200.190,200.190,12.757,12.034,11.311,10.732,10.299,10.009,9.913,9.817,9.720,9.624,9.528,9.431,9.335,9.238,9.142,9.075,9.009,8.942,8.875,8.808,8.742,8.675,8.608,8.541,8.475,8.401,8.326,8.252,8.178,8.104,8.030,7.956,7.882,7.807,7.712,7.617,7.521,7.426,7.331,7.235,7.140,7.007,6.873,6.740,6.606,6.473,6.306,6.139,5.972,5.805,5.583,5.361,5.138,4.916,4.693,4.471,4.137,3.804,3.470,3.136,2.803,2.469,1.802,1.602,1.401,1.301,1.201,1.101,1.001,0.901,0.801,0.701,0.601,0.534,0.467,0.400,0.360,0.320,0.280,0.240,0.200,0.180,0.160,0.140,0.120,0.100,0.080,0.060,0.040,0.020,0.000");
        scoring.scoreFunctions.put("brkScoreCityTable", "250.278,250.278,250.278,250.278,250.278,250.278,250.278,250.278,250.278,12.514,12.430,12.347,12.264,12.180,12.097,12.013,11.930,11.847,11.763,11.680,11.596,11.513,11.429,11.337,11.244,11.151,11.059,10.966,10.873,10.781,10.688,10.595,10.502,10.410,10.317,10.224,10.132,10.039,9.946,9.854,9.761,9.642,9.522,9.403,9.284,9.165,9.046,8.927,8.718,8.509,8.301,8.092,7.925,7.759,7.592,7.425,7.258,6.980,6.702,6.424,6.007,5.590,5.172,4.755,4.338,3.921,3.504,3.087,2.253,2.002,1.752,1.502,1.377,1.251,1.126,1.001,0.918,0.834,0.751,0.667,0.584,0.501,0.438,0.375,0.313,0.250,0.232,0.215,0.197,0.179,0.161,0.143,0.125,0.107,0.089,0.072,0.054,0.036,0.018,0.000");
        scoring.scoreFunctions.put("crnScoreCityTable", "1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,1817.658,96.700,95.638,94.300,93.000,91.130,90.883,83.006,82.456,81.905,81.354,80.803,80.252,79.702,79.151,78.600,78.049,77.498,76.948,76.274,75.601,74.928,74.255,73.581,72.908,72.235,71.562,70.889,70.215,69.542,68.869,68.196,67.523,66.849,66.176,65.503,64.830,63.618,62.406,61.194,59.983,58.771,57.256,55.742,54.227,52.712,51.197,49.683,48.168,46.653,43.624,40.594,38.575,36.555,34.536,31.506,28.477,25.447,22.418,19.388,16.359,14.541,12.724,10.906,10.300,9.694,9.088,8.179,7.271,6.362,5.453,4.999,4.544,4.090,3.635,3.272,2.908,2.545,2.181,1.818,0.909,0.000");
        scoring.scoreFunctions.put("exSpeedScoreCityTable", "300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,300.000,6.346,6.061,5.793,5.544,5.321,5.142,5.053,4.964,4.875,4.786,4.697,4.662,4.628,4.594,4.560,4.525,4.491,4.457,4.422,4.388,4.354,4.320,4.285,4.251,4.217,4.183,4.148,4.114,4.080,4.045,4.011,3.968,3.925,3.883,3.840,3.797,3.754,3.711,3.668,3.583,3.497,3.411,3.325,3.257,3.188,3.120,3.051,2.983,2.868,2.754,2.640,2.468,2.297,2.183,2.068,1.954,1.783,1.611,1.440,1.268,0.926,0.874,0.823,0.720,0.617,0.566,0.514,0.463,0.411,0.377,0.343,0.309,0.274,0.240,0.206,0.185,0.165,0.144,0.123,0.103,0.086,0.069,0.051,0.034,0.017,0.000");
        scoring.scoreFunctions.put("lowSpeedScoreCityTable", "2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,2089.314,104.466,102.655,100.844,99.033,97.223,95.412,94.716,94.019,93.323,92.626,91.930,91.233,90.537,89.840,89.144,88.448,87.751,87.055,86.358,85.662,84.965,84.269,83.573,82.876,82.180,81.483,80.613,79.742,78.872,78.001,77.130,76.260,75.389,74.519,72.778,71.037,69.296,67.554,66.162,64.769,63.376,61.983,60.590,58.269,55.947,53.626,50.144,46.661,44.340,42.018,39.697,36.215,32.733,29.250,25.768,18.804,17.759,16.715,14.625,12.536,11.491,10.447,9.402,8.357,7.661,6.964,6.268,5.572,4.875,4.179,3.761,3.343,2.925,2.507,2.089,1.741,1.393,1.045,0.696,0.348,0.000");
    }

    // gps parsers
    public int getExSpeedGpsThreshold() { return parseInt(thresholds.gpsParams, "fExSpdGpsTreshInMphs");}
    public int getAccCandGpsThreshold() { return parseInt(thresholds.gpsParams, "fAccCandGpsTresh");}
    public int getBrkCandGpsThreshold() { return parseInt(thresholds.gpsParams, "fBrkCandGpsTresh");}
    /**
     * Reads fMinAngle from the GPS map, which is separate from getMinAngleDeg, which reads
     * fMinAngleDeg from the gyro map.
     */
    public int getMinAngle() { return parseInt(thresholds.gpsParams, "fMinAngle");}
    public int getLegDistanceM() { return parseInt(thresholds.gpsParams, "fLegDistanceM");}
    public int getMaxValidGpsAccuracy() { return parseInt(thresholds.gpsParams, "nMaxValidGPSAccuracy");}
    public int getMinSpeedForLegDistCalc() { return parseInt(thresholds.gpsParams, "nMinSpeedForLegDistCalcMPH");}
    public int getGpsFilterSpeedLowerLimit() { return parseInt(thresholds.gpsParams, "nGpsFilterSpeedLowerLimitMPH");}
    public int getGpsFilterSpeedUpperLimit() { return parseInt(thresholds.gpsParams, "nGpsFilterSpeedUpperLimitMPH");}

    // gyro parsers
    public int getMinAngleDeg() { return parseInt(thresholds.gyroParams, "fMinAngleDeg");}
    /**
     * Looks up fMaxnAngleDeg, the exact key spelling used in the defaults.
     */
    public int getMaxAngleDeg() { return parseInt(thresholds.gyroParams, "fMaxnAngleDeg");}
    public int getDeltaAngleDurMsec() { return parseInt(thresholds.gyroParams, "nnDeltaAngleDurMsec");}

    // accel parsers
    public float getAccThresholdInG() { return parseFloat(thresholds.accelParams, "fAccTreshInG");}
    public float getBrkThresholdInG() { return parseFloat(thresholds.accelParams, "fBrkTreshInG");}
    /**
     * Read with parseInt, unlike the two G thresholds beside it, so "5000" gives 5000 while a
     * decimal value would give 0.
     */
    public int getMinTimeBetweenEventsMsec(){ return parseInt(thresholds.accelParams, "nnMinTimeBetweenEventsMsec");}

    /**
     * Weight getters return 0.0f for a missing or malformed value, so an absent weight reads the
     * same as a weight of zero.
     */
    public float getAccScoreSafetyWeightHighway(){ return parseFloat(scoring.weights, "accScoreSafetyWeightHighway");}
    public float getBrkScoreSafetyWeightHighway(){ return parseFloat(scoring.weights, "brkScoreSafetyWeightHighway");}
    public float getCrnScoreSafetyWeightHighway(){ return parseFloat(scoring.weights, "crnScoreSafetyWeightHighway");}
    public float getExSpeedScoreSafetyWeightHighway(){ return parseFloat(scoring.weights, "exSpeedScoreSafetyWeightHighway");}
    public float getLowSpeedScoreSafetyWeightHighway(){ return parseFloat(scoring.weights, "lowSpeedScoreSafetyWeightHighway");}

    public float getAccScoreSafetyWeightCity(){ return parseFloat(scoring.weights, "accScoreSafetyWeightCity");}
    public float getBrkScoreSafetyWeightCity(){ return parseFloat(scoring.weights, "brkScoreSafetyWeightCity");}
    public float getCrnScoreSafetyWeightCity(){ return parseFloat(scoring.weights, "crnScoreSafetyWeightCity");}
    public float getExSpeedScoreSafetyWeightCity(){ return parseFloat(scoring.weights, "exSpeedScoreSafetyWeightCity");}
    public float getLowSpeedScoreSafetyWeightCity(){ return parseFloat(scoring.weights, "lowSpeedScoreSafetyWeightCity");}

    public float getAccScoreGasWeight(){ return parseFloat(scoring.weights, "accScoreGasWeight");}
    public float getBrkScoreGasWeight(){ return parseFloat(scoring.weights, "brkScoreGasWeight");}
    public float getCrnScoreGasWeight(){ return parseFloat(scoring.weights, "crnScoreGasWeight");}
    public float getExSpeedScoreGasWeight(){ return parseFloat(scoring.weights, "exSpeedScoreGasWeight");}
    public float getLowSpeedScoreGasWeight(){ return parseFloat(scoring.weights, "lowSpeedScoreGasWeight");}

    /**
     * Each table getter splits and parses the stored string again on every call and returns a
     * newly allocated array; a missing key yields a zero-length array.
     */
    public float[] getAccScoreHiwayTable(){ return parseFloatArray(scoring.scoreFunctions, "accScoreHiwayTable");}
    public float[] getBrkScoreHiwayTable(){ return parseFloatArray(scoring.scoreFunctions, "brkScoreHiwayTable");}
    public float[] getCrnScoreHiwayTable(){ return parseFloatArray(scoring.scoreFunctions, "crnScoreHiwayTable");}
    public float[] getExSpeedScoreHiwayTable(){ return parseFloatArray(scoring.scoreFunctions, "exSpeedScoreHiwayTable");}
    public float[] getLowSpeedScoreHiwayTable(){ return parseFloatArray(scoring.scoreFunctions, "lowSpeedScoreHiwayTable");}

    public float[] getAccScoreCityTable(){ return parseFloatArray(scoring.scoreFunctions, "accScoreCityTable");}
    public float[] getBrkScoreCityTable(){ return parseFloatArray(scoring.scoreFunctions, "brkScoreCityTable");}
    public float[] getCrnScoreCityTable(){ return parseFloatArray(scoring.scoreFunctions, "crnScoreCityTable");}
    public float[] getExSpeedScoreCityTable(){ return parseFloatArray(scoring.scoreFunctions, "exSpeedScoreCityTable");}
    public float[] getLowSpeedScoreCityTable(){ return parseFloatArray(scoring.scoreFunctions, "lowSpeedScoreCityTable");}

    // unparsable entries stay 0
    public float[] parseFloatArray(Map<String,String> card, String key) {
        float[] ret;
        // A null value means the key is absent, either from the defaults or because JSON replaced
        // the map without it.
        String val = card.get(key);
        if (val != null) {
            // String.split keeps interior empty fields but drops trailing ones, so "1,,2" gives
            // three slots with the middle left at 0, and a value with no comma gives a one-element
            // array.
            String[] tmp = val.split(",");
            ret = new float[tmp.length];
            for (int i=0; i<tmp.length; i++) {
                // A failed entry keeps the array's default 0.0f, and parsing continues with the
                // next entry instead of abandoning the whole table.
                try{ ret[i] = Float.parseFloat(tmp[i]); }
                catch(NumberFormatException e){}
            }
        }
        else ret = new float[0];

        return ret;
    }

    /**
     * Returns 0 when the key is absent or the value is not a plain integer in int range; e.g.
     * "5000" gives 5000, while "0.25" or "3000000000" throws inside and gives 0.
     */
    private int parseInt(Map<String,String> card, String key) {
        int ret = 0;
        String val = card.get(key);
        if (val != null) {
            try{ ret = Integer.parseInt(val); }
            catch(NumberFormatException e){}
        }
        return ret;
    }

    /**
     * Float.parseFloat also accepts forms such as "75" or "1e-3" and surrounding whitespace, so
     * integer-looking weights parse; any failure returns 0.0f.
     */
    private float parseFloat(Map<String,String> card, String key) {
        float ret = 0.0f;
        String val = card.get(key);
        if (val != null) {
            try{ ret = Float.parseFloat(val); }
            catch(NumberFormatException e){}
        }
        return ret;
    }

    /**
     * Mapped from the object under coreModulesInit; its GPS, Gyro and Accel maps stay null until
     * the outer constructor or Gson fills them.
     */
    public static class SensorThresholds {
        @SerializedName("GPS")
        private Map<String, String> gpsParams;
        @SerializedName("Gyro")
        private Map<String, String> gyroParams;
        @SerializedName("Accel")
        private Map<String, String> accelParams;

        public SensorThresholds() { }
    }

    /**
     * Mapped from the object under scoring; weights holds single numbers and scoreFunctions holds
     * comma-separated tables, both as strings.
     */
    public static class ScoringTables {
        @SerializedName("weights")
        private Map<String, String> weights;
        @SerializedName("scoreFunctions")
        private Map<String, String> scoreFunctions;

        public ScoringTables() {

        }
    }
}
