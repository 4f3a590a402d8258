/*
 * Periodic end-of-trip check for the recorder service. Each run holds stateLock and decides
 * whether to stop because of a forced request, low battery, no driving speed, a GPS inactivity
 * timeout or detected walking. Along the way it toggles extra accelerometer recording and activity
 * detection. On a stop, it shuts down scanning and sensor services, then either takes a short path
 * when no driving was recorded or ends the trip, builds trip and raw data, releases per-trip state
 * and calls tripDetector.finish, and then stops the service. Otherwise it reposts itself on
 * endHandler one second later.
 */
package com.pririvia.co.trip;

import com.pririvia.app.AppController;
import com.pririvia.co.DeviceUtils;
import com.pririvia.co.common.FilesZipper;
import com.pririvia.co.common.rese.drvpass.DrvPassCollector;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.hf.HfSensorsService;
import com.pririvia.sensor.highfreq.extra.ExtaHighSensorService;
import com.pririvia.io.storage.BTDeviceData;
import com.pririvia.sdk.SDKConfig;
import com.pririvia.v3.model.DrvLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class TripStopChecker implements Runnable {

    final TripRecorderService service;

    TripStopChecker(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The whole decision and teardown run under stateLock, so they cannot interleave with
        // other code that synchronizes on the same object.
        synchronized (service.stateLock) {
            // Returning here also ends the one-second loop, because nothing is reposted.
            if (!service.tripRunning) {
                return;
            }

            if (service.stopRequested) {
            }

            // stop starts from stopRequested, and reason and modeIndex are set by whichever later
            // check fires: low battery gives mode 5, no driving speed 3, GPS timeout 1 and walking
            // 2, while a forced stop keeps 0.
            boolean stop = service.stopRequested;
            String reason = stop ? "force stop" : "";
            int modeIndex = 0;
            boolean trigger = false;

            // In SDK mode the reason becomes "sdk stop" even when stopRequested is false; stop
            // itself is not changed here.
            if (SDKConfig.getInstance().isSdkMode())
                reason = "sdk stop";

            // Stop on low battery unless the trip was started manually.
            if (!SDKConfig.getInstance().isManualTripStart() && !DeviceUtils.isBatteryOk(service.getApplicationContext())) {
                // Setting stop here skips every automatic check in the block below.
                reason = "low battery";
                modeIndex = 5;
                stop = true;
            }


            // The detector gets the latest fix on every run, whether or not the trip stops.
            if (service.lastLocation != null && service.activityDetector != null)
                service.activityDetector.setLocation(service.lastLocation.getLatitude(), service.lastLocation.getLongitude(), System.currentTimeMillis());


            // A manually started trip skips both the battery check and this block, so it ends only
            // through stopRequested.
            if (!stop && !SDKConfig.getInstance().isManualTripStart()) {
                //start or stop the extra sensors depending on the filter state
                if (service.extraFilterActive && service.extraAccelFilter != null && service.extraAccelFilter.isActive()) {

                    // In state driving, extra recording stops up to the filter's stop timestamp,
                    // and in state stop it starts; any other state leaves it as it is.
                    switch (service.extraAccelFilter.getState()) {

                        case driving:
                            ExtaHighSensorService.stopRecording(service, service.tripStartMs, service.extraAccelFilter.getStopTimestamp(), false, false);
                            break;

                        case stop:
                            ExtaHighSensorService.startRecording(service, service.tripStartMs);
                            break;
                    }
                }

                // Activity detection resumes once fastSinceMs is at least tripPeriodMs old, and
                // pauses once fastEvents reaches tripPeriodCount after a fast sample. Both can
                // happen in one run, and the pause comes last.
                if (service.ignoreBatteryFlag) {
                    if (service.fastSinceMs != 0)
                        if (System.currentTimeMillis() - service.fastSinceMs >= service.tripPeriodMs) {
                            service.resumeActivityDetection();
                        }

                    if (service.lastFastMs != 0 && service.fastEvents >= service.tripPeriodCount)
                        service.pauseActivityDetection();
                }

                //without any driving speed, wait 5 minutes before checking
                if (service.lastFastMs != 0 || System.currentTimeMillis() - service.tripEndWallMs > 5 * 60 * 1000) {
                    // Reached when a fast sample exists, or when more than five minutes have
                    // passed since tripEndWallMs. With no fast sample at all, the trip stops with
                    // mode 3.
                    if (service.lastFastMs == 0) {
                        stop = true;
                        reason = "by no drv speed";
                        modeIndex = 3;
                    }

                    // When lastFastMs is 0, stop is already true, so this value goes unused in
                    // that case.
                    long msSinceFast = System.currentTimeMillis() - service.lastFastMs;
                    List<LatLng> null_zone = AppController.getInstance().getStore().getStorage().getPollLocations();
                    // The timeout is extended only with a current fix and at least one known
                    // point. With no known points, a timeout below five minutes is raised back to
                    // five, and a larger one is kept.
                    if (!stop && service.lastLocation != null && null_zone.size() > 0) {
                        //if gps is more than 2000 away from every known point, let's wait a little longer
                        LatLng cur = new LatLng(service.lastLocation.getLatitude(), service.lastLocation.getLongitude());
                        // Starting from Integer.MAX_VALUE meters lets any real distance replace
                        // it.
                        double min_dst = Integer.MAX_VALUE;
                        for (LatLng gate : null_zone) {
                            double dst = DeviceUtils.distanceMeters(gate, cur);
                            if (dst < min_dst) {
                                min_dst = dst;
                            }
                        }
                        // When every known point is more than 2000 m away, the timeout grows by
                        // two minutes, capped at fifteen. For example, 5 becomes 7, the next step
                        // waits until msSinceFast passes 7, and so on up to 15. Because this runs
                        // before the check below, a step also blocks a GPS stop in the same run.
                        // Simulated mode never extends it.
                        if (!service.simulatedMode && min_dst > 2000 && msSinceFast > service.stopTimeoutMs) {
                            service.stopTimeoutMs = Math.min(service.stopTimeoutMs + 2 * 60 * 1000, 15 * 60 * 1000);
                        }
                    } else if (null_zone.size() == 0 && service.stopTimeoutMs < 5 * 60 * 1000) {
                        //reset
                        service.stopTimeoutMs = 5 * 60 * 1000;
                    }

                    // Past the timeout, a connected Bluetooth device that is not headphones allows
                    // one extension to ten minutes. For example, after 5 idle minutes with such a
                    // device the limit becomes 10. Once the timeout is already ten or more, the
                    // trip stops as "by gps", mode 1.
                    if (!stop && msSinceFast > service.stopTimeoutMs) {
                        BTDeviceData deviceData = AppController.getInstance().getStore().getStorage().getBtDeviceConnection();
                        if (deviceData.isConnected() && !deviceData.isHeadphones() && service.stopTimeoutMs < 10 * 60 * 1000) {
                            service.stopTimeoutMs = 10 * 60 * 1000;
                        } else {
                            stop = true;
                            reason = "by gps";
                            modeIndex = 1;
                        }


                    }
                }

                // check if the walking part is on
                if (SDKConfig.getInstance().isDetectWalking()) {

                    // if not stopped yet
                    if (!stop) {
                        // A recording activity detector ends the trip as "by wal", mode 2, and
                        // sets trigger for the alarm scheduled after teardown.
                        if (service.activityDetector != null)
                            //if the motion detect appears walking stop
                            if (service.activityDetector.isRecording()) {
                                stop = true;
                                reason = "by wal";
                                modeIndex = 2;
                                trigger = true;
                            }
                    }
                }

            }

            if (stop) {
                service.stopWaDetector();
                service.stopBtScan();

                // endWifiLac is read before teardown and is later used both to build the trip data
                // and to request the route.
                DrvLocation endWifiLac = AppController.getInstance().getStore().getStorage().getLastTripLocation();
                // The GPS end point is sent and logged only when a fix exists.
                if (service.lastLocation != null) {
                    LatLng endGpsLac = new LatLng(service.lastLocation.getLatitude(), service.lastLocation.getLongitude());
                    service.sendLatLngToManipulator(endGpsLac);
                    EventLogger.getInstance().logEvent(EventLogger.EventType.trip_end_geo_upd, endGpsLac.latitude + "," + endGpsLac.longitude);
                }

                EventLogger.getInstance().logEvent(EventLogger.EventType.trip_stop, reason);
                // Clearing reportingData also ends PeriodicUpdateTask's loop the next time it
                // runs.
                service.reportingData = false;

                service.stopTripComponents();

                // If any one of driving seconds, last fast delivery time or driving distance is
                // zero, this short path runs. sensorStats is reset, no trip id is produced,
                // tripDetector.finish is not called, and the per-trip fields are not set to null.
                if (service.gpsData.getDrivingSeconds() == 0 || service.gpsData.getLastFastDeliveryTime() == 0 || service.gpsData.getDrivingDistance() == 0) {

                    DrvPassCollector.stop(service, false);

                    //if not trip we stop everything, no upload, no zip and send.
                    HfSensorsService.stop(service, true);
                    // Extra recording is stopped only when the extra filter was in use for this
                    // trip.
                    if (service.extraFilterActive && service.extraAccelFilter != null) {
                        ExtaHighSensorService.stopRecording(service, service.tripStartMs, 0, true, true);
                    }
                    service.sensorStats.reset();
                } else {

                    HfSensorsService.stop(service, false);
                    if (service.extraFilterActive && service.extraAccelFilter != null) {
                        ExtaHighSensorService.stopRecording(service, service.tripStartMs, 0, true, false);
                    }
                    // trimSamples runs before the trip is ended and before raw data is built.
                    if (SDKConfig.getInstance().isUpdateTripEnd())
                        service.tripDetector.trimSamples();
                    DrvPassCollector.stop(service, true);

                    // The end_trip event is recorded with the current Bluetooth connection and
                    // wall-clock time before endTrip returns the trip id.
                    service.tripDataSink.record(BtEvents.Type.end_trip, AppController.getInstance().getStore().getStorage().getBtDeviceConnection(), System.currentTimeMillis());
                    // The trip data is built from endWifiLac and modeIndex, so the stop cause
                    // chosen above goes into it.
                    long tripId = service.sensorStats.endTrip(service.activeLocationRequest, service.buildTripData(endWifiLac, modeIndex), service.replayMode);

                    //use the last route point as the last known location
                    if (SDKConfig.getInstance().isSdkMode()
                            && SDKConfig.getInstance().isCompensationRoute()
                            && !SDKConfig.getInstance().isMonitorRegions()
                            && !SDKConfig.getInstance().isDetectSpeed()) {
                        // In each route point, the first two entries are read as latitude and
                        // longitude. The last point replaces the stored last trip location, with 0
                        // as the third value.
                        LinkedList<LinkedList<Double>> routePoints = service.tripDetector.getLatLongs();
                        if (routePoints != null && routePoints.size() > 0) {
                            LinkedList<Double> latLng = routePoints.getLast();
                            AppController.getInstance().getStore().getStorage().setLastTripLocation(new DrvLocation(latLng.get(0), latLng.get(1), 0));
                        }
                    }
                    // This must happen before sensorStats is set to null below.
                    service.tripDetector.milesCarry = service.sensorStats.distance;

                    TripRecorderService.RawDataSet rawData = null;
                    //log the memory status before building the raw data set
                    long[] mem = DeviceUtils.getMemoryInfo();
                    // Indexing up to mem[2] requires getMemoryInfo to return at least three
                    // entries.
                    EventLogger.getInstance().logEvent(EventLogger.EventType.memory_status, "u:" + mem[0] + ", t:" + mem[1] + ", l:" + mem[2]);

                    service.requestRouteFromLocation(endWifiLac);

                    // Raw data is built only when it is enabled and memory allows. Otherwise
                    // rawData stays null and only debug stats are filled.
                    if (AppController.getInstance().getStore().getConfig().isRawDataEnabled()) {
                        // fillDebugLogStats runs only when raw data is enabled but memory is
                        // short. When raw data is disabled, neither raw data nor debug stats are
                        // produced.
                        if (service.hasEnoughMemory()) {
                            rawData = service.buildRawDataSet();
                        } else {
                            service.fillDebugLogStats();
                        }
                    }
                    // Driving seconds must be read here, before gpsData is set to null.
                    long stopTime = service.gpsData.getDrivingSeconds();
                    service.triggerPubTransUpdate();

                    // The name is reset right after the upload call, and with no name set nothing
                    // is uploaded.
                    if (service.sensorStats.getLogFileName() != null) {
                        com.pririvia.app.DeviceUtils.uploadFile(service.sensorStats.getLogFileName(), service.getApplicationContext());
                        service.sensorStats.resetLogFileName();
                    }

                    //release the trip data before finishing
                    service.sensorStats = null;
                    // From here on, sensorStats, accelData, gyroData and gpsData are null, and
                    // stopTime and tripId carry the values that finish still needs.
                    service.accelData = null;
                    service.gyroData = null;
                    service.gpsData = null;
                    // finish receives the trip id, driving seconds, a possibly null raw data set
                    // and the debug log. Zipping of the raw log files with the listed suffixes is
                    // then scheduled 30 seconds later.
                    service.tripDetector.finish(tripId, stopTime, rawData, service.debugLog);

                    //schedule zipping and sending of the raw sensor logs
                    FilesZipper.scheduleZip(30 * 1000, "scan_zip_send", new String[]{"_rawhf", "_rawextra", "_rawdrv_pass"}, service.getApplicationContext());
                }

                // Only a walking stop schedules the broadcast alarm, 5000 ms later.
                if (trigger) {
                    DeviceUtils.scheduleBroadcastAlarm(service.getApplicationContext(), 5000);
                }


                // stopSelf runs on both the short and the full path.
                service.stopSelf();
            } else {
                // The loop continues until a run decides to stop or finds tripRunning false.
                service.endHandler.postDelayed(this, 1000);
            }


        }
    }
}
