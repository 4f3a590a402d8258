/*
 * Records a GPS trail for one trip, optionally alongside gyro, accelerometer and magnetometer
 * sample streams, and at the end writes it all as one zipped JSON document. start resets the
 * per-trip state and starts the sensor loggers; addGpsPoint appends each fix to parallel lists and
 * keeps running distance, idle distance and the last point reached at moving speed. finish builds
 * the JSON from a summary, the streaming samples, a thinned copy of the trail and optional
 * braking-event data, then saves the zip and, if the save succeeds, writes its metadata and
 * requests the upload. The parallel lists share one index per fix and are guarded by a single lock
 * object that start, reset, finish and addGpsPoint hold. finish returns without writing when no
 * trip is started, and addGpsPoint starts a trip itself when none is running.
 */
package com.pririvia.co.trip;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.co.trip.TripRecorderService.RawDataSet;
import com.pririvia.co.trip.TripRecorderService.TripDebugLog;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GpsTrailRecorder
{
    public static final String TAG = GpsTrailRecorder.class.getCanonicalName();

    /**
     * Context handed to the sensor loggers and to the upload call in finish.
     */
    private Context context;
    private GyroSensorLogger gyroStream;
    private MagnetSensorLogger magnetStream;
    /**
     * Distance in miles reported in the Summary while useGpsEnd is set; this class only reads it
     * and reset does not clear it.
     */
    public float milesCarry;

    /**
     * Only stores the context; nothing is recorded until start or addGpsPoint runs.
     */
    public GpsTrailRecorder(Context appContext)
    {
        this.context = appContext;
    }
    /**
     * Sample buffers the three loggers fill; they are created once per instance and set to null by
     * writeStreamingData after they are written.
     */
    private SensorReader.SampleRecorder gyroData = new SensorReader.SampleRecorder("GyroStreamingData");
    private SensorReader.SampleRecorder accelData = new SensorReader.SampleRecorder("AccelStreamingData");
    private SensorReader.SampleRecorder magnetData = new SensorReader.SampleRecorder("MagnetStreamingData");
    private AccelSensorLogger accelStream;

    /**
     * Written as gpsDelta in the StreamingData block; it changes only through setGpsDelta and
     * survives reset.
     */
    private long gpsDelta = 0;

    public void setGpsDelta(long gpsDelta){
        this.gpsDelta = gpsDelta;
    }

    /**
     * The list getters hand out the live lists, not copies, so callers see later appends and the
     * clears done by reset and finish; the lock covers only the return itself, and getTimestamps
     * and getBearings take no lock.
     */
    public LinkedList<Double> getSpeedsMph() {
        synchronized (lock) {
            return speedsMph;
        }
    }

    public LinkedList<LinkedList<Double>> getLatLongs() {
        synchronized (lock) {
            return latLongs;
        }
    }
    public LinkedList<Integer> getAltitudes() {
        synchronized (lock) {
            return altitudes;
        }
    }
    public LinkedList<Long> getTimestamps() {
        return timestamps;
    }
    public LinkedList<Double> getBearings(){
        return bearings;
    }

    Map intervals = new LinkedHashMap();
    Map events = new LinkedHashMap();

    /**
     * True between start and finish; start does nothing while it is set and finish does nothing
     * while it is clear.
     */
    boolean started = false;
    /**
     * Monitor shared by start, reset, finish and addGpsPoint; Java monitors are reentrant, so
     * start can call reset while already holding it.
     */
    private Object lock = new Object();
    /**
     * Speed in mph at or above which a fix counts as moving: such a fix zeroes idleMeters and
     * moves the end point, endDate and endSample forward in addGpsPoint.
     */
    private float movingSpeedMph = 12.4f;
    float mph = 0;

    /**
     * Clears the per-trip lists, maps, counters and positions and stamps both startDate and
     * endDate with the current time, so a trip with no moving fix reports an end date equal to its
     * start. It leaves started, milesCarry, gpsDelta and the sensor streams untouched.
     */
    public void reset()
    {
        synchronized (lock)
        {
            this.startDate = DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date()).toString();
            this.endDate = DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date()).toString();
            this.sampleCount = 0;
            this.timestamps.clear();
            this.dateTimes.clear();
            this.latLongs.clear();
            this.altitudes.clear();
            this.speedsMph.clear();
            this.bearings.clear();
            this.accuracies.clear();
            labelLists.clear();
            labels.clear();

            intervals.clear();
            events.clear();

            endSample = 0;
            endSeconds = 0;

            totalMiles = 0;
            totalMeters = 0;
            idleMeters = 0;

            this.sampleCount = 0;

            this.startLat = 0.0;
            this.startLon = 0.0;
            this.startAlt = 0;

            this.lastLat = 0.0;
            this.lastLon = 0.0;
            this.lastAlt = 0;

            this.endLat = 0.0;
            this.endLon = 0.0;
            this.endAlt = 0;
        }
    }

    /**
     * Does nothing unless streaming is enabled in the config. Any existing loggers are stopped
     * before new ones are created on the same buffers, and all three new loggers get the same
     * wall-clock and uptime reference pair and the same rate value.
     */
    private void startSensors(){
        if (AppController.getInstance().getStore().getConfig().isStreamingEnabled()){
            // Both clocks are read back to back and passed to every logger as one reference pair.
            long bootTime = SystemClock.uptimeMillis();
            long currentTime = System.currentTimeMillis();

            if(gyroStream != null) gyroStream.stop();
            if(accelStream != null) accelStream.stop();
            if(magnetStream != null) magnetStream.stop();

            // configured streaming frequency, converted from samples per hour to samples per second
            float hours = AppController.getInstance().getStore().getConfig().getStreamingFreq() / 3600.0f;

            // Example: 108000 per hour give 30.0f Hz, which is passed as the fourth argument.
            gyroStream = new GyroSensorLogger(context, currentTime, bootTime, hours, gyroData);
            accelStream = new AccelSensorLogger(context, currentTime, bootTime, hours, accelData);
            magnetStream = new MagnetSensorLogger(context, currentTime, bootTime, hours, magnetData);
        }
    }

    /**
     * Begins a trip only when none is running: it resets the state, restarts the sensors and sets
     * started, so a second call before finish is ignored. startTime becomes the base for
     * endSeconds and for the output file name.
     */
    public void start(long startTime)
    {
        synchronized (lock) {
            if (started == false) {
                reset();
                startSensors();

                // If anything in this block throws, started stays false, so a later start or
                // addGpsPoint tries again.
                try {
                    this.startTime = startTime;
                    String deviceModel = Build.MODEL;
                    String deviceBrand = Build.BRAND;
                    String fingerPrint = Build.FINGERPRINT;
                    String androidVersion = android.os.Build.VERSION.RELEASE;
                    String deviceId = com.pririvia.app.DeviceUtils.getOrCreateDeviceId();

                    started = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Drops the trailing fixes recorded after the last one at moving speed, from all seven per-fix
     * lists alike so their indexes stay aligned. Example: sampleCount 10 and endSample 7 give temp
     * 3, so the last 3 fixes go; with endSample 0 (no moving fix) temp equals sampleCount and
     * nothing is removed. sampleCount itself is not lowered.
     */
    public void trimSamples(){
        if(useGpsEnd){
            long ignoreEnd = 0;
            long temp = sampleCount - endSample;
            if(sampleCount > endSample && temp < sampleCount){
                ignoreEnd = temp;
            }

            for (int i=0; i<ignoreEnd; i++){
                latLongs.removeLast();
                altitudes.removeLast();
                timestamps.removeLast();
                dateTimes.removeLast();
                speedsMph.removeLast();
                bearings.removeLast();
                accuracies.removeLast();
            }
        }
    }
    /**
     * Writes the BreakingEventsIntervals object: when bad is given, the entries of bad.sensors,
     * bad.sensorsAlt and bad.gpsRecords under BRK_AccelIntervals, BRK_GyroIntervals and
     * BRK_GpsIntervals, after which bad is cleared; in both branches the stats from ts follow.
     * Writes nothing when jw is null or both inputs are null.
     */
    private void writeBreakingEvents(RawDataSet bad, TripDebugLog ts, JsonWriter jw) throws IOException
    {
        if(jw == null || (ts == null && bad == null)) return;

        jw.name("BreakingEventsIntervals");
        jw.beginObject();

        if (bad != null)
        {
            {
                jw.name("BRK_AccelIntervals");
                jw.beginArray();
                {
                    // Each entry is a positional array [ts, x, y, z]; the long counter is cast
                    // back to int for get.
                    for (long cnt = 0, n = bad.sensors.size(); cnt < n; cnt++)
                    {
                        RawDataSet.RawSensorData ai = bad.sensors.get((int)cnt);

                        jw.beginArray();
                        jw.value(ai.ts);
                        jw.value(ai.x);
                        jw.value(ai.y);
                        jw.value(ai.z);
                        jw.endArray();
                    }
                }
                jw.endArray();

                jw.name("BRK_GyroIntervals");
                jw.beginArray();
                {
                    for(long cnt = 0, n=bad.sensorsAlt.size(); cnt < n; cnt++)
                    {
                        RawDataSet.RawSensorData gi = bad.sensorsAlt.get((int)cnt);

                        jw.beginArray();
                        jw.value(gi.ts);
                        jw.value(gi.x);
                        jw.value(gi.y);
                        jw.value(gi.z);
                        jw.endArray();
                    }
                }
                jw.endArray();

                jw.name("BRK_GpsIntervals");
                jw.beginArray();
                {
                    for(long cnt = 0, n=bad.gpsRecords.size(); cnt < n; cnt++)
                    {
                        RawDataSet.RawGpsData gi = bad.gpsRecords.get((int)cnt);

                        jw.beginArray();
                        jw.value(gi.ts);
                        jw.value(gi.tsd);
                        jw.value(gi.speed);
                        // Fields are written by position in the order ts, tsd, speed, ac, lat, lon. Reordering
                        // these calls changes the layout of every entry.
                        jw.value(gi.ac);
                        jw.value(gi.lat);
                        jw.value(gi.lon);
                        jw.endArray();
                    }
                }
                jw.endArray();

                // Clearing after writing means these records are not carried into a later trail.
                bad.clear();
            }

            // writeTripInfo returns at once when ts is null, leaving only the three arrays inside
            // the object.
            writeTripInfo(jw,ts);
        }
        else{
            // Here bad is null, so ts is non-null by the early return and the object holds only
            // BRK_Info.
            writeTripInfo(jw,ts);
        }

        jw.endObject();
    }

    /*
     * Writes the "BRK_Info" object: the GPS, accelerometer and gyro interval lists, the interval
     * statistics and the event list of the given stats, then clears them.
     */
    private void writeTripInfo(JsonWriter jObj,TripDebugLog ts) throws IOException {

        if(ts == null || jObj == null) return;

         {

             jObj.name("BRK_Info");
             jObj.beginObject();

             jObj.name("Intervals_Gps");
             jObj.beginArray();
             // A missing key yields an empty array; every list item is cast to String, so a
             // non-string item throws.
             List sgrd =  ts.records.get("saveGpsRD");
             if(sgrd != null)
             {
                 for (Object item : sgrd)
                 {
                     jObj.value((String) item);
                 }
             }
             jObj.endArray();

             jObj.name("Intervals_Acc");
             jObj.beginArray();
             List sard =  ts.records.get("saveAccRD");
             if(sard != null)
             {
                 for (Object item : sard)
                 {
                     jObj.value((String) item);
                 }
             }
             jObj.endArray();

             jObj.name("Intervals_Gyro");
             jObj.beginArray();
             List sgyrd =  ts.records.get("saveGyroRD");
             if(sgyrd != null)
             {
                 for (Object item : sgyrd)
                 {
                     jObj.value((String) item);
                 }
             }
             jObj.endArray();

             jObj.name("IntervalsStats");
             jObj.beginObject();
             // Each measures entry becomes name: [first, second]; elements past index 1 are not
             // written.
             for (String key : ts.measures.keySet())
             {
                 jObj.name(key);

                 jObj.beginArray();
                 jObj.value(ts.measures.get(key)[0]);
                 jObj.value(ts.measures.get(key)[1]);
                 jObj.endArray();
             }
             jObj.endObject();

             jObj.name("Events");

             jObj.beginArray();
             for (String item : ts.events)
             {
                 jObj.value(item);
             }
             jObj.endArray();
             jObj.endObject();
             ts.clear();
         }
    }
    String separator = new String(",");

    /**
     * Formatted start and end times set by reset; endDate then follows the time of each fix at
     * moving speed.
     */
    String startDate = "";
    private String endDate = "";
    /**
     * Number of fixes accepted since reset; 0 marks the next fix as the start point.
     */
    public long sampleCount = 0;
    /**
     * One-based count of fixes up to the last one at moving speed; trimSamples drops everything
     * after it.
     */
    private long endSample = 0;
    private long endSeconds = 0;
    long startTime = 0;
    private double startLat = 0.0;
    private double startLon = 0.0;
    /**
     * start* hold the first fix, last* the latest fix and end* the latest fix at moving speed.
     */
    private double startAlt = 0;
    private double lastLat = 0.0;
    private double lastLon = 0.0;
    private double lastAlt = 0;
    private double endLat = 0.0;
    private double endLon = 0.0;
    private double endAlt = 0;
    /**
     * Running distance: totalMeters sums the accepted hops, totalMiles is its mile equivalent, and
     * idleMeters is the distance since the last fix at moving speed.
     */
    private float totalMiles = 0;
    private float totalMeters = 0;
    private float idleMeters = 0;
    String tripLabel = "";
    String tripName = "";
    /**
     * Initialized true and not reassigned in this class, so finish takes the endDate, milesCarry
     * and end* branches and trimSamples runs its trimming.
     */
    private boolean useGpsEnd = true;

    /**
     * Ends the trip and produces its file; it does nothing unless a trip is started, and clears
     * started first, so the next addGpsPoint after it begins a new trip. startTime is overwritten
     * before the started check. The JSON is built in memory and zipped; metadata and upload follow
     * only a successful save, while the event log gets an entry with the file name either way.
     */
    public void finish(long startTime,long seconds, RawDataSet bad,TripDebugLog ts)
    {
        synchronized (lock) {
            this.startTime = startTime;
            if (started == false) return;

            started = false;
            try {
                long timeStamp = System.currentTimeMillis();
                // lastDate comes from the final fix's timestamp, or the current time when no fix
                // was recorded.
                if(!timestamps.isEmpty()){
                    timeStamp = timestamps.get(timestamps.size()-1);
                }
                String lastDate = DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date(timeStamp)).toString();
                // distance without the trailing idle stretch; the summary reports the total distance
                float calcMiles = Math.max(0, totalMiles - (idleMeters * 0.0006213712f));
                double stLat = startLat;
                double stLng = startLon;
                double stAlt = startAlt;
                double edLat = lastLat;
                double edLng = lastLon;
                double edAlt = lastAlt;

                StringWriter jsonOutput = new StringWriter();
                JsonWriter jw = new JsonWriter(jsonOutput);
                String apvrdat = com.pririvia.app.DeviceUtils.getVersionName();
                int apcdat = com.pririvia.app.DeviceUtils.getVersionCode();


                String smv = AppController.getInstance().getStore().getNotifier().getName();
                int testValue =  AppController.getInstance().getStore().getNotifier().getCount();
                // Top-level key order: format_ver, testing, phoneData, Summary, StreamingData when
                // sensors ran, the trail arrays from writeGpsTrail, then BreakingEventsIntervals.
                jw.beginObject();



                jw.name("format_ver").value(smv);
                jw.name("testing").value(testValue);
                jw.name("phoneData");
                com.pririvia.app.DeviceUtils.writeCommonFields(jw);

                jw.name("Summary");
                jw.beginObject();
                jw.name("startDT_TS").value(this.startTime);
                jw.name("startDT").value(startDate);
                if (useGpsEnd){
                    jw.name("endDT").value(endDate);
                }else{
                    jw.name("endDT").value(lastDate);
                }
                jw.name("seconds").value(seconds);
                if (useGpsEnd){
                    jw.name("miles").value(DeviceUtils.roundToTwoDecimals(milesCarry));
                }else{
                    jw.name("miles").value(DeviceUtils.roundToTwoDecimals(totalMiles));
                }
                jw.name("startLoc");
                jw.beginArray();
                    jw.value(DeviceUtils.roundToSixDecimals(stLat));
                    jw.value(DeviceUtils.roundToSixDecimals(stLng));
                    jw.value(DeviceUtils.roundToSixDecimals(stAlt));
                jw.endArray();
                jw.name("endLoc");
                jw.beginArray();
                if(useGpsEnd){
                    jw.value(DeviceUtils.roundToSixDecimals(DeviceUtils.roundToSixDecimals(endLat)));
                    jw.value(DeviceUtils.roundToSixDecimals(DeviceUtils.roundToSixDecimals(endLon)));
                    jw.value(DeviceUtils.roundToSixDecimals(DeviceUtils.roundToSixDecimals(endAlt)));
                }else{
                    jw.value(DeviceUtils.roundToSixDecimals(DeviceUtils.roundToSixDecimals(edLat)));
                    jw.value(DeviceUtils.roundToSixDecimals(DeviceUtils.roundToSixDecimals(edLng)));
                    jw.value(DeviceUtils.roundToSixDecimals(DeviceUtils.roundToSixDecimals(edAlt)));
                }
                jw.endArray();
                jw.endObject();

                // writeStreamingData adds its object only when sensors were started, so
                // StreamingData may be absent; writeGpsTrail empties the recorded lists after
                // writing them.
                writeStreamingData(jw);
                writeGpsTrail(jw,seconds);
                writeBreakingEvents(bad,ts,jw);
                jw.endObject();
                jw.close();

                String data = jsonOutput.toString();

                // Example: startTime 1000 gives gpst_1000.zip; the same name later keys the
                // metadata preference.
                String fileName = "gpst_" + this.startTime + ".zip";

                // Encoded with the platform default charset before zipping; if zipBytes catches an
                // exception it returns an empty array, which is still passed to saveSecureBytes.
                byte[] fileContent = zipBytes(data.getBytes(Charset.defaultCharset()));

                if (AppController.getInstance().getStore().getStorage().saveSecureBytes(fileName,fileContent,false))
                {
                    writeMetadata(fileName,(int) seconds);
                    com.pririvia.app.DeviceUtils.uploadFile(fileName,context);
                }

                EventLogger.getInstance().logEvent(EventLogger.EventType.app_create_trail,"na:"+fileName);
            }
            catch (Exception e)
            {
                // Any exception ends the work here, so no step after the failing one runs; the
                // event is logged with an er: prefix instead of na:.
                EventLogger.getInstance().logEvent(EventLogger.EventType.app_create_trail,"er:"+e.getLocalizedMessage());
                e.printStackTrace();
                this.started = false;
            }
        }
    }

    // Packs the given bytes into a zip archive with a single "gpstrail.txt" entry.
    public byte[] zipBytes(byte[] bytes)
    {
        try {

            // Closing zos before toByteArray is required: it finishes the entry, writes the zip's
            // central directory and flushes the buffered stream into bos, and reading bos earlier
            // would give an incomplete archive.
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(bos));

            byte[] data = new byte[1024];
            BufferedInputStream origin = new BufferedInputStream(new ByteArrayInputStream(bytes), 1024);

            ZipEntry entry = new ZipEntry("gpstrail.txt");
            zos.putNextEntry(entry);
            int count;
            // Copies in 1024-byte chunks; read returns -1 once the input array is exhausted.
            while ((count = origin.read(data, 0, 1024)) != -1) {
                zos.write(data, 0, count);
            }
            origin.close();
            zos.close();
            bos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was caught above.
        return new byte[0];
    }

    // Stops the sensor streams and writes their samples; the sample buffers are released afterwards.
    private void writeStreamingData(JsonWriter jw)
    {
        // accelStream is non-null only if startSensors ran with streaming enabled, which creates
        // the other two streams with it, so all three are stopped together; for the gyro and
        // magnet loggers stop unregisters their listener before the buffers are read.
        if(accelStream != null) {
            try {
                accelStream.stop();
                gyroStream.stop();
                magnetStream.stop();
                jw.name("StreamingData");
                jw.beginObject();
                {
                    jw.name("gpsDelta").value(gpsDelta);

                    writeStreamBlock(gyroData, jw);
                    writeStreamBlock(accelData, jw);
                    writeStreamBlock(magnetData, jw);
                }
                jw.endObject();
                accelData = null;
                gyroData = null;
                magnetData = null;

            } catch (IOException io) {
                    io.printStackTrace();
            }
        }
    }

    /**
     * Writes one named array of [timestamp, v0, v1, v2] entries with values rounded to 5 decimal
     * places; it is called for each of the three buffers, and values past index 2 are not written.
     */
    private void writeStreamBlock(SensorReader.SampleRecorder accelData, JsonWriter jw) throws IOException
    {
        jw.name(accelData.getName());
        jw.beginArray();
        {
            for (SensorReader.Sample sample: accelData.getSamples())
            {
                jw.beginArray();

                jw.value(sample.timestamp);

                jw.value(DeviceUtils.roundToPlaces(sample.values[0], 5));
                jw.value(DeviceUtils.roundToPlaces(sample.values[1], 5));
                jw.value(DeviceUtils.roundToPlaces(sample.values[2], 5));

                jw.endArray();
            }
        }
        jw.endArray();
    }

    /**
     * Per-fix lists where index i in each refers to the same fix, so every append, trim and
     * removal touches them together; labelLists and labels are only cleared in reset.
     */
    LinkedList<Long> timestamps = new LinkedList<Long>();
    LinkedList<String> dateTimes = new LinkedList<String>();
    LinkedList<LinkedList<Double>> latLongs = new LinkedList<LinkedList<Double>>();
    LinkedList<Integer> altitudes = new LinkedList<Integer>();
    LinkedList<Double> speedsMph = new LinkedList<Double>();
    LinkedList<Double> bearings = new LinkedList<Double>();
    LinkedList<Integer> accuracies = new LinkedList<Integer>();
    LinkedList<LinkedList<String>> labelLists = new LinkedList<LinkedList<String>>();
    LinkedList<String> labels = new LinkedList<String>();

    // Thins the recorded trail and writes it out, then clears the recorded samples. A point is kept when it
    // is the first one, when the speed crosses the idle or moving threshold, when the bearing turns by more
    // than 15 degrees, or when the minimum gap since the last kept point has passed.
    private void writeGpsTrail(JsonWriter jw, long seconds) throws IOException
    {
        // These are aliases of the recorded lists, not copies; they are cleared after the loop,
        // once the kept points have been copied out.
        LinkedList<LinkedList<Double>> saveLatLongs = latLongs;
        List<Long> saveTimestamps = timestamps;
        List<Double> saveBearings = bearings;
        LinkedList<Double> saveSpeeds = speedsMph;

        LinkedList<LinkedList<Double>> keptLatLongs = new LinkedList<LinkedList<Double>>();
        ArrayList<Long> keptTimestamps = new ArrayList<Long>();
        List<String> keptDateTimes = new ArrayList<String>();
        List<Integer> keptAccuracies = new ArrayList<Integer>();
        List<Integer> keptAltitudes = new ArrayList<Integer>();
        ArrayList<Double> keptBearings = new ArrayList<Double>();
        LinkedList<Double> keptSpeeds = new LinkedList<Double>();

        // prevSpeed and prevBearing hold the previous fix's values whether it was kept or not,
        // while timeStamp tracks the last kept fix; its initial value is replaced after the first
        // fix, which is always kept.
        double prevSpeed =0.0;
        double prevBearing = 0.0;
        double bearingDelta = 0.0d;
        long timeStamp = System.currentTimeMillis();
        int stopSpeed = AppController.getInstance().getStore().getConfig().getAlgoParams().getGpsFilterSpeedLowerLimit();
        // Example: a trail interval of 5 gives 5000 ms between kept points on a straight, steady
        // stretch.
        int minGapMilliSecs = AppController.getInstance().getStore().getConfig().getGpsTrailInterval() * 1000;
        double movingSpeed = AppController.getInstance().getStore().getConfig().getAlgoParams().getGpsFilterSpeedUpperLimit();

         for(long i = 0; i < saveLatLongs.size(); i++){
            double mvSpeed = saveSpeeds.get((int)i);
            long tStamp = saveTimestamps.get((int)i);
            double bearing = saveBearings.get((int)i);

            // the first point and every crossing of the idle speed count as a change
            boolean tmov = false;
            // Example with a stop speed of 5: going from 6 to 4 or from 4 to 6 crosses it, while 6
            // to 7 does not.
            if(i==0 || ((prevSpeed >= stopSpeed && mvSpeed < stopSpeed) || (prevSpeed < stopSpeed && mvSpeed >= stopSpeed))) tmov = true;

            if(!tmov)
            {
                if((prevSpeed >= movingSpeed && mvSpeed < movingSpeed) || (prevSpeed < movingSpeed && mvSpeed >= movingSpeed)) tmov = true;

                // a crossing of the moving speed also keeps the point before it
                if(tmov && i > 0 && keptLatLongs.peekLast() != saveLatLongs.get((int)i - 1))
                {
                    int prevI = (int)i - 1;
                    keptLatLongs.add(saveLatLongs.get(prevI));
                    keptTimestamps.add(saveTimestamps.get(prevI));
                    keptBearings.add(saveBearings.get(prevI));
                    keptSpeeds.add(saveSpeeds.get(prevI));
                    keptDateTimes.add(dateTimes.get(prevI));
                    keptAccuracies.add(accuracies.get(prevI));
                    keptAltitudes.add(altitudes.get(prevI));
                }
            }

            //calc bearingDelta
            if(i != 0){
                // Angular difference that wraps across north. Example: bearings 350 and 10 give
                // max 350 and min 10, a gap of 340 above 180, so min becomes 370 and the delta is
                // 20, which counts as a turn.
                double bearX = Math.max(bearing,prevBearing);
                double bearN = Math.min(bearing,prevBearing);
                if((bearX - bearN) > 180.0){
                    bearN += 360.0;
                }
                bearingDelta = Math.abs(bearX - bearN);
            }

            //skip if not a change, not a turn, and within the timestamp gap
            if(i != 0
                  && !tmov && !(bearingDelta > 15) &&
                  (tStamp - timeStamp) < minGapMilliSecs
              )
            {
                // the gap keeps counting from the last kept point
                tStamp = timeStamp;
            }else{

                // Kept points are copied from all seven lists at the same index so the output
                // arrays stay aligned.
                keptLatLongs.add(saveLatLongs.get((int) i));
                keptTimestamps.add(saveTimestamps.get((int)i));
                keptBearings.add(saveBearings.get((int)i));
                keptSpeeds.add(saveSpeeds.get((int)i));
                keptDateTimes.add(dateTimes.get((int)i));
                keptAccuracies.add(accuracies.get((int)i));
                keptAltitudes.add(altitudes.get((int) i));
            }

            prevSpeed = mvSpeed;
            prevBearing = bearing;
            timeStamp = tStamp;
        }

        // The recorded lists are emptied here, so a later trimSamples or getter sees no fixes;
        // labelLists and labels are left as they are.
        timestamps.clear();
        dateTimes.clear();
        latLongs.clear();
        altitudes.clear();
        speedsMph.clear();
        bearings.clear();
        accuracies.clear();

        {
            jw.name("LatLongPair");
            jw.beginArray();
            for (Object coord : keptLatLongs)
            {

                jw.beginArray();
                LinkedList<Double> curCoordinate = (LinkedList<Double>) coord;
                // Each pair holds the six-decimal latitude then longitude stored by addGpsPoint.
                jw.value((Number) curCoordinate.get(0));
                jw.value((Number) curCoordinate.get(1));
                jw.endArray();
            }
            jw.endArray();

            jw.name("Alt");
            jw.beginArray();
            for (Integer alt : keptAltitudes)
            {
                jw.value(alt);
            }
            jw.endArray();

            jw.name("TimeStamp");
            jw.beginArray();
            for (Object timestamp : keptTimestamps)
            {
                jw.value((long) timestamp);
            }
            jw.endArray();

            jw.name("DateTime");
            jw.beginArray();
            for (String dt : keptDateTimes)
            {
                jw.value(dt);
            }
            jw.endArray();

            jw.name("SpeedMPH");
            jw.beginArray();
            for (Double speed : keptSpeeds)
            {
                jw.value(speed);
            }
            jw.endArray();

            jw.name("BearingDeg");
            jw.beginArray();
            for (Double bearing : keptBearings)
            {
                jw.value(bearing);
            }
            jw.endArray();

            jw.name("AccurM");
            jw.beginArray();
            for (Integer accuracy : keptAccuracies)
            {
                jw.value(accuracy);
            }
            jw.endArray();



            // Counts kept points and shadows the field that counts all fixes. Example: 120 kept
            // over 600 seconds gives 120/600*3600 = 720 per hour; with seconds 0 the float
            // division gives infinity or NaN, which the cast turns into Long.MAX_VALUE or 0.
            int sampleCount = keptSpeeds.size();
            jw.name("ActualSampleCount").value(sampleCount);
            jw.name("AvgSamplesPerHour").value((long)((float)sampleCount/seconds*(3600.0f)));
        }
    }

    /**
     * Appends one fix to every per-fix list and updates distance, idle distance and the moving end
     * point. A fix arriving with no trip running starts one first, stamped with the current
     * wall-clock time rather than the fix time. speed is treated as mph: it is compared with
     * movingSpeedMph and stored rounded to one decimal.
     */
    public void addGpsPoint(double latitude, double longitude, double altitude, long time, String dateTime,
                            float speed, float bearing, float accuracy)
    {
        if(!started)start(System.currentTimeMillis());

        if (latLongs != null)
        {
            synchronized (lock)
            {
                // Checked again under the lock, since finish may clear started between the start
                // call and this point, or start may have thrown.
                if (!started) return;
                try
                {

                    LinkedList<Double> trailPoint = new LinkedList<Double>();
                    trailPoint.clear();
                    trailPoint.add((double) DeviceUtils.roundToSixDecimals(latitude));
                    trailPoint.add((double) DeviceUtils.roundToSixDecimals(longitude));

                    latLongs.add(trailPoint);

                    // Altitude and accuracy are truncated to whole numbers, so 12.9 becomes 12,
                    // while the start, last and end fields keep full precision.
                    altitudes.add((int) altitude);
                    timestamps.add(time);
                    dateTimes.add(dateTime);
                    speedsMph.add((double) DeviceUtils.roundToPlaces(speed,1));
                    bearings.add((double) DeviceUtils.roundToPlaces(bearing,1));
                    accuracies.add((int) accuracy);

                    if (sampleCount == 0) {
                        this.startLat = latitude;
                        this.startLon = longitude;
                        this.startAlt = altitude;
                    } else {
                        float[] dist = new float[1];
                        // Hop distance in meters from the previous fix; lastLat and lastLon still
                        // hold that fix here.
                        Location.distanceBetween(lastLat, lastLon, latitude, longitude, dist);

                        float meter = dist[0];

                        // Hops of 100 km or more are left out of the total. Example: 1609.344 m
                        // gives about 1.0 mile.
                        if(meter >= 0  && meter < 100000){
                           totalMeters += meter;
                           totalMiles = totalMeters * 0.0006213712f;
                        }

                        // A fix at moving speed zeroes the idle distance; below it the hop is
                        // added, including hops left out of the total, so idleMeters measures the
                        // slow stretch since the last moving fix.
                        if(speed >= this.movingSpeedMph){
                            this.idleMeters = 0;
                        }else{
                            this.idleMeters += meter;
                        }

                    }

                    lastLat = latitude;
                    lastLon = longitude;
                    lastAlt = altitude;

                    if (speed >= this.movingSpeedMph)
                    {
                        this.endSeconds = (System.currentTimeMillis() - this.startTime) / 1000;
                        // endSample is one-based: for the fourth fix sampleCount is 3 and
                        // endSample becomes 4, the number of fixes trimSamples keeps.
                        this.endSample = this.sampleCount+1;
                        this.endDate = DateFormat.format("MM-dd-yyyy,kk:mm:ss", new Date(time)).toString();

                        this.endLat = latitude;
                        this.endLon = longitude;
                        this.endAlt = altitude;
                    }
                    this.sampleCount+=1;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("AddGPSTrailLoc", "Exception: " + ex.toString());
                }
            }
        }

    }

    /*
     * Builds the JSON metadata for the trail file and saves it with the uploader.
     */
    private void writeMetadata(String fileName, int duration)
    {
        String OSVer = android.os.Build.VERSION.RELEASE;
        String imei = com.pririvia.app.DeviceUtils.getOrCreateDeviceId();
        String appVer = com.pririvia.app.DeviceUtils.getVersionName();
        int appBuild = com.pririvia.app.DeviceUtils.getVersionCode();

        Map<String, String> fileMetadata = new HashMap<String, String>();

        int id = AppController.getInstance().getStore().getStorage().getUserId();
        int app = AppController.getInstance().getStore().getNotifier().getStatus();

        // Formats startTime in millis with the same pattern as the summary dates; this local
        // shadows the startDate field.
        String startDate = DateFormat.format("MM-dd-yyyy,kk:mm:ss", this.startTime).toString();

        // The checksum is taken over the saved file by its name, which is why finish calls this
        // only after saveSecureBytes succeeds.
        fileMetadata.put("crc_code", AppController.getInstance().getStore().getStorage().checksum(fileName));
        fileMetadata.put("startDT_TS", "" + this.startTime);
        fileMetadata.put("startDT", startDate);
        fileMetadata.put("id", "" + id);
        fileMetadata.put("application_type", "" + app);
        fileMetadata.put("OS", "Android");
        fileMetadata.put("OSVersion", OSVer);
        fileMetadata.put("IMEI", imei);
        fileMetadata.put("appVer", appVer);
        fileMetadata.put("appBuild", appBuild + "");
        fileMetadata.put("duration", duration + "");

        // 1 when raw data is enabled in the config at the time of writing, whether or not bad held
        // any records.
        int hasBreakingData = AppController.getInstance().getStore().getConfig().isRawDataEnabled()?1:0;

        fileMetadata.put("hasBrkData",hasBreakingData+"");

        Gson gson = new Gson();
        String fileData = gson.toJson(fileMetadata);

        // Keeps only the part after the last slash; with no slash lastIndexOf gives -1 and the
        // whole name is kept, so gpst_1000.zip stays as it is.
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        // The preference key is that base name and the value is the metadata as a JSON string.
        AppController.getInstance().getStore().getStorage().setPreference(fileName, fileData);
    }
}
