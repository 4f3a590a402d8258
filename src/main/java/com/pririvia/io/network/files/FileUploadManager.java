/*
 * Runs as an Android service that sends saved data files to the server one at a time.
 * onStartCommand either loads the stored queue or adds a newly announced file, and trims the list
 * through applyUploadLimits when the device is not on Wi-Fi. It then calls uploadNext, which hands
 * the first eligible file's resolved path to a single FileUploader thread. That thread reports
 * back through UploadHandler, and both the success and failure paths drop the file from the
 * working list and call uploadNext again until nothing is left. The list, the uploading flag and
 * the uploader are guarded by one lock object, and a static partial wake lock taken at start is
 * released in onDestroy.
 */
package com.pririvia.io.network.files;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.sdk.SDKConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service for sending data files from the phone to the backend server.
 * Data resource priority between tasks is put in following order:<br/>
 * 0. session<br/>
 * 1. status/ping files<br/>
 * 2. error files<br/>
 * 3. others
 */

public class FileUploadManager extends Service
{
	@SuppressWarnings("unused")
    public final static String CLASS_NAME = FileUploadManager.class.getCanonicalName();

    /**
     * Working queue, kept sorted by FileTypeComparator: session files first, then ping, error, GPS
     * trail, feedback and unknown names. It can hold fewer names than the stored queue, because
     * files skipped off Wi-Fi or after a failed upload leave only this list.
     */
    private ArrayList<String> pendingFiles;
    /**
     * Compares names by the ordinal of getFileType, so the priority is the declaration order of
     * FileType.
     */
    private Comparator<String> comparator = new FileTypeComparator(this);
    /**
     * One monitor shared by every method that touches pendingFiles, uploading or uploader. Java
     * monitors are reentrant, so nested calls such as uploadNext to nextFileToUpload to
     * removePendingFile do not block themselves.
     */
    private final Object lock = new Object();
    private FileUploader uploader;
    /**
     * Set when a run starts and cleared only in onDestroy. While it is set, new start requests add
     * files to the list instead of starting a second run.
     */
    private boolean uploading;

    /**
     * Created in onCreate, so it handles messages on the looper of the thread that runs the
     * service callbacks.
     */
    private UploadHandler handler;

    /**
     * Newest startId seen. uploadNext passes it to stopSelf, which stops the service only when no
     * newer start request has arrived.
     */
    private AtomicInteger lastStartId = new AtomicInteger(0);
    /**
     * One wake lock shared across instances. It is not reference counted, so a single release
     * undoes any number of acquire calls.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    /**
     * Holds the wake lock from before startService, so the device cannot sleep before the service
     * runs. onDestroy releases it.
     */
    public static void startWithWakeLock(Context context, Intent intent)
    {
        PowerManager.WakeLock wakeLock = FileUploadManager.acquireWakeLock(context.getApplicationContext());

        wakeLock.acquire();
        context.startService(intent);
    }

    /**
     * Creates the lock lazily and only once. The method is static synchronized, so two first
     * callers racing each other cannot create two locks.
     */
    private synchronized static PowerManager.WakeLock acquireWakeLock(Context context)
    {
        if (wakeLock == null)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FileUploadManager.CLASS_NAME);
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    /**
     * An intent with no action makes onStartCommand load the stored queue and start uploading.
     */
    public static void start(Context ctx)
    {
        startWithWakeLock(ctx, new Intent(ctx, FileUploadManager.class));
    }

    public static void stop(Context ctx)
    {
        Intent intent = new Intent(ctx, FileUploadManager.class);
        ctx.stopService(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new UploadHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded before the lock is taken, so later stop calls from uploadNext refer to the
        // newest request.
        lastStartId.set(startId);

        synchronized (lock)
        {
            // A null intent (a sticky restart) and an intent with no action both take the
            // load-and-upload branch.
            String action = intent != null ? intent.getAction() : "";
            if (intent == null || action == null)
            {
                // Without a client id or a network nothing can be sent. This request stops unless
                // a run is already active; an active run keeps going.
                if (!DeviceUtils.isClientIdSet() || !NetworkUtils.isNetworkAvailable(this))
                {
                    if (!uploading)
                        stopServiceById(startId);
                } else
                {
                    if (uploading)
                    {
                        // A run is already active. If its list is empty, stopping with this
                        // startId lets the service finish.
                        if (pendingFiles.size() == 0)
                            stopSelf(startId);
                    } else
                    {
                        uploading = true;
                        loadPendingFiles();
                        // Off Wi-Fi this can remove session and GPS trail files before the first
                        // file is picked.
                        applyUploadLimits(pendingFiles, true);
                        uploadNext();
                    }
                }
            } else if (action.equals("com.pririvia.aad"))
            {
                String fileName = intent.getStringExtra("f_name");
                if (uploading)
                {
                    int oldCount = pendingFiles.size();
                    addPendingFile(fileName);
                    applyUploadLimits(pendingFiles, true);
                    // Calls uploadNext only if the list was empty before, because otherwise the
                    // running chain will reach the file. With oldCount 0 and the file kept,
                    // uploading starts; with oldCount 0 and the file removed by the limits, this
                    // request stops; with oldCount 3, nothing more happens here.
                    if (pendingFiles.size() != 0 && oldCount == 0)
                        uploadNext();
                    else if (oldCount == 0)
                        stopSelf(startId);
                } else
                {
                    // Loads the stored queue first so the new file is merged and sorted with it.
                    // The file is stored even if the service then stops for lack of network.
                    loadPendingFiles();
                    addPendingFile(fileName);
                    applyUploadLimits(pendingFiles, true);
                    if (!DeviceUtils.isClientIdSet() || !NetworkUtils.isNetworkAvailable(this))
                    {
                        stopServiceById(startId);
                    } else
                    {
                        uploading = true;
                        uploadNext();
                    }
                }
            } else
            {
                // Any other action just stops this request.
                stopServiceById(startId);
            }
            // START_STICKY asks the system to recreate the service after it is killed. That
            // restart arrives as the null intent handled above.
            return START_STICKY;
        }
    }

    /**
     * Apply upload limits, such as
     * allowing to upload or not files of certain category.
     *
     * @param files             files
     * @param checkTheThreshold true if need to check session limit setting,
     *                          false otherwise
     */
    private void applyUploadLimits(ArrayList<String> files,
                                   boolean checkTheThreshold)
    {
        synchronized (lock)
        {
            // On Wi-Fi no limits apply, and the unsent trip count is reset to 0.
            if (!NetworkUtils
                    .isOnWifi(this))
            {
                int minSessionLimit =
                        AppController.getInstance()
                                .getStore().getStorage().getMinSessionLimit(),
                        maxSessionLimit =
                                AppController.getInstance()
                                        .getStore().getStorage().getMaxSessionLimit();
                // Limits apply only when sending trips over mobile data is disabled and a non-zero
                // minimum is set.
                if (!SDKConfig.getInstance()
                        .isSendTripsOver3G() && minSessionLimit != 0)
                {
                    ArrayList<String> allFiles =
                            AppController.getInstance()
                                    .getStore().getStorage().getSavedFileQueue();
                    // Counts session files in the whole stored queue, not only in the working
                    // list.
                    int sesCnt = 0;
                    for (String file: allFiles)
                        if (file.startsWith("session"))
                            ++sesCnt;
                    // Below the maximum, session and GPS trail files are held back on mobile data.
                    // At or above it, everything is sent. Example with min 2 and max 5: three
                    // stored sessions store a count of 3 and remove sessions from the list; one
                    // session stores 0; six sessions send the whole queue and store 0.
                    if (sesCnt < maxSessionLimit)
                    {
                        if (checkTheThreshold)
                        {
                            if (sesCnt >= minSessionLimit)
                                storeSessionCount(sesCnt);
                            else
                                storeSessionCount(0);
                        }
                        // The names are collected first and removed after the loop, because
                        // removing inside a for-each would throw ConcurrentModificationException.
                        ArrayList<String> toRemove = new ArrayList<>(files.size());
                        for (String f: files)
                            if (f.startsWith("session") || f.startsWith("gpst_"))
                                toRemove.add(f);
                        files.removeAll(toRemove);
                    } else
                    {
                        // Replaces the field with the stored queue in the order storage returns
                        // it. The files argument is left as it was in this branch.
                        pendingFiles = allFiles;
                        storeSessionCount(0);
                    }
                } else
                    storeSessionCount(0);
            } else
                storeSessionCount(0);
        }
    }

    /**
     * Saves the number of held-back sessions as the unsent trip count. Every path of
     * applyUploadLimits writes it, except when checkTheThreshold is false and sessions are below
     * the maximum.
     */
    private void storeSessionCount(int count)
    {
        AppController.getInstance()
                .getStore().getStorage().setUnsentTripCount(count);
    }


    @Override
    public void onDestroy()
    {
        synchronized (lock)
        {
            // A forced cancel ends the worker loop even while it is busy. Because the thread skips
            // sending results once running is false, no callback follows.
            if (uploading)
            {
                if (uploader != null)
                {
                    uploader.cancel(true);
                    uploader = null;
                }
                uploading = false;
            }
        }
        // Gets the static wake lock, creating it if needed. This local shadows the lock field.
        PowerManager.WakeLock lock = FileUploadManager.acquireWakeLock(getApplicationContext());
        if (lock.isHeld())
            lock.release();
        super.onDestroy();
    }

    private void stopServiceById(int startId)
    {
        stopSelf(startId);
    }

    /**
     * Load pending files from global storage.
     */
    private void loadPendingFiles()
    {
        // Reloads only when the list is null or empty, so calls made during a run keep in-memory
        // removals. A null result from storage becomes an empty list, so later size and add calls
        // still work.
        synchronized (lock)
        {
            if (pendingFiles == null || pendingFiles.isEmpty())
            {
                pendingFiles = AppController.getInstance().getStore().getStorage().getSavedFileQueue();
                if (pendingFiles == null)
                {
                    pendingFiles = new ArrayList<String>();
                } else
                {
                    Collections.sort(pendingFiles, comparator);
                }
            }
        }
    }

    private void addPendingFile(String name)
    {
        // addToAll becomes false when the name is already pending, which keeps it from being
        // written to the stored queue twice.
        boolean addToAll = true;
        if (name == null || name.length() == 0)
            return;
        synchronized (lock)
        {
            if (!pendingFiles.isEmpty())
            {
                if (!pendingFiles.contains(name))
                    pendingFiles.add(name);
                else
                    addToAll = false;
            } else
            {
                pendingFiles.add(name);
            }
            // Re-sorting after every add keeps session files ahead of older, lower-priority names.
            Collections.sort(pendingFiles, comparator);
            if (addToAll)
            {
                // Reads the stored queue, appends the name, sorts it and writes it back, so the
                // file survives a restart.
                ArrayList<String> allFiles = AppController.getInstance().getStore().getStorage().getSavedFileQueue();
                allFiles.add(name);
                Collections.sort(allFiles, comparator);
                savePendingFiles(allFiles);
            }
        }
    }

    /**
     * Remove files from pending files and all pending files.
     *
     * @param filePath input file
     * @param fromAll  if true remove from all files
     */
    private void removePendingFile(String filePath, boolean fromAll)
    {
        synchronized (lock)
        {
            // The stored queue changes only if the name was really in the working list. With
            // fromAll false, the file is skipped for this run but stays stored for a later one.
            if (pendingFiles.remove(filePath) && fromAll)
            {
                ArrayList<String> allFiles = AppController.getInstance().getStore().getStorage().getSavedFileQueue();
                allFiles.remove(filePath);
                savePendingFiles(allFiles);
            }
        }
    }

    private void savePendingFiles(ArrayList<String> files)
    {
        synchronized (lock)
        {
            AppController.getInstance().getStore().getStorage().setSavedFileQueue(files);
        }
    }


    /**
     * Return file type for {@code filename} according
     * to its name prefix.
     *
     * @param filename input file
     * @return file type
     */
    FileType getFileType(String filename)
    {
        // Prefix checks in priority order. A name that matches none is unknown and sorts last.
        FileType fileType = FileType.unknown;
        if (filename.startsWith("session"))
            fileType = FileType.session;
        else if (filename.startsWith("ping"))
            fileType = FileType.status;
        else if (filename.startsWith("gpst_"))
            fileType = FileType.gpsTrail;
        else if (filename.startsWith("app_error_"))
            fileType = FileType.error;
        else if (filename.startsWith("feedback"))
            fileType = FileType.feedback;
        return fileType;
    }

    /**
     * Find next file for uploading. Files are sorted in order
     * specified in {@link FileTypeComparator}.
     */
    private void uploadNext()
    {
        synchronized (lock)
        {
            // After onDestroy has cleared uploading, a late callback only stops the service.
            if (!uploading)
            {
                stopServiceById(lastStartId.get());
                return;
            }

            String next = nextFileToUpload();
            // Off Wi-Fi, high-frequency sensor, extra sensor and driving-pass files are skipped
            // for this run but kept in storage.
            while (next != null &&
                    (next.contains("_hf") || next.contains("_extr")
                            || next.contains("_drv_pass"))
                    && !NetworkUtils.isOnWifi(this))
            {
                removePendingFile(next, false);
                next = nextFileToUpload();
            }


            if (next != null)
            {
                // One worker thread serves the whole run, and enqueue gives it one path at a time.
                if (uploader == null)
                {
                    uploader = new FileUploader(handler);
                    uploader.start();
                }

                // Queue entries are bare names resolved to full paths here. FileUploader reports
                // back only the name after the last slash.
                uploader.enqueue(AppController.getInstance().getStore().getStorage().resolvePath(next));
            } else if (uploader != null)
            {
                uploader.cancel(false);
                uploader = null;
                if (!cleanupStaleFiles())
                    stopServiceById(lastStartId.get());
            } else if (!cleanupStaleFiles())
            {
                stopServiceById(lastStartId.get());
            }
        }
    }

    /**
     * Next file for uploading.
     *
     * @return name of next file, <tt>null</tt> if there is
     * no file left
     */
    private String nextFileToUpload()
    {
        synchronized (lock)
        {
            if (pendingFiles.size() != 0)
            {
                // count limits the loop to the list's starting size. Each pass looks at index 0,
                // and a rejected file is removed so the next one moves up. Example: sizes 0 and
                // 2048 bytes mean the first file is deleted and dropped, and the second is
                // returned.
                int count = pendingFiles.size();
                String filename;
                while (count > 0)
                {
                    filename = pendingFiles.get(0);
                    long size = AppController.getInstance().getStore().getStorage().fileLength(filename);
                    // Empty files and files over 10 × 1024 × 1024 = 10485760 bytes are logged,
                    // deleted and removed from both queues. If deletion fails, the name is
                    // recorded as a failed file for the cleanup task.
                    if (size == 0 || size > 10 * 1024 * 1024)
                    {
                        synchronized (DeviceUtils.LOCK)
                        {
                            EventLogger.getInstance()
                                    .logEvent(EventLogger.EventType.file_wrong_size,
                                            String.valueOf(size));

                            if (!AppController.getInstance()
                                    .getStore().getStorage().deleteFile(filename))
                                AppController.getInstance()
                                        .getStore().getStorage().addFailedFile(filename);

                            removePendingFile(filename, true);
                        }
                    } else
                    {
                        return filename;
                    }
                    --count;
                }
            }
            return null;
        }
    }

    private void onUploadSuccess(String fileName)
    {
        synchronized (DeviceUtils.LOCK)
        {
            // For these kinds, the preference stored under the file name, which FileUploader read
            // its form fields from, is removed as well.
            if (fileName.contains("gpst_") || fileName.contains("ping") || fileName.contains("_hf") || fileName.contains("_extr"))
                AppController.getInstance().getStore().getStorage().removePreference(fileName);
            if (!AppController.getInstance()
                    .getStore().getStorage().deleteFile(fileName))
                AppController.getInstance()
                        .getStore().getStorage().addFailedFile(fileName);
            // Removed from both queues before uploadNext picks the next file, so the same file is
            // never picked again.
            removePendingFile(fileName, true);
            EventLogger.getInstance().logEvent(EventLogger.EventType.file_upload_ok, fileName);
        }
        uploadNext();
    }

    private void onUploadFailed(String fileName)
    {
        // A failed file leaves only the working list. It is not retried in this run but stays
        // stored for the next one.
        removePendingFile(fileName, false);
        EventLogger.getInstance().logEvent(EventLogger.EventType.file_upload_failed, fileName);
        uploadNext();
    }

    /**
     * Broadcasts only for session (type 2) and ping (type 1) files. msg is the server reply kept
     * as the result message, and filename is the bare name set by FileUploader.
     */
    private void broadcastUploadStatus(String msg, String filename)
    {
        int fileType = -1;
        if (filename.startsWith("session"))
            fileType = 2;
        else if (filename.startsWith("ping"))
            fileType = 1;
        if (fileType != -1)
        {
            Intent intent = new Intent("com.pririvia.fura");
            intent.putExtra("bkft", fileType);
            intent.putExtra("bkrj", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Returns true when a cleanup task was started, which means uploadNext runs again when it
     * finishes. Returns false when the failed-file list is null or holds one empty string.
     */
    private boolean cleanupStaleFiles()
    {
        boolean isAlivePing = true;
        String[] staleFiles = AppController.getInstance().getStore().getStorage().getFailedFiles();
        if (staleFiles != null && (staleFiles.length != 1 || staleFiles[0].length() != 0))
        {
            FileCleanupTask cleanupTask = new FileCleanupTask();
            cleanupTask.execute(staleFiles);
        } else
            isAlivePing = false;
        return isAlivePing;
    }

    /**
     * Deletes failed files on a background thread, then resumes uploads from onPostExecute on the
     * main thread.
     */
    private class FileCleanupTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... files)
        {
            return removeFiles(files);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            onCleanupComplete(aVoid);
        }

        protected Void removeFiles(String... files)
        {
            if (files != null)
            {
                for (String f: files)
                {
                    if (!AppController.getInstance()
                            .getStore().getStorage().deleteFile(f))
                    {
                    }
                    // The name leaves the failed list whether or not deletion worked, so each
                    // cleanup tries each file once.
                    AppController.getInstance()
                            .getStore().getStorage().removeFailedFile(f);
                }
            }
            return null;
        }

        protected void onCleanupComplete(Void result)
        {
            super.onPostExecute(result);
            resumeUploads();
        }
    }

    private void resumeUploads()
    {
        uploadNext();
    }

    /**
     * msg.what is the FileUploader status and msg.obj the UploadResult, whose response body field
     * holds the file name. Explorable failures take the success path, so such files are deleted
     * instead of kept.
     */
    class UploadHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case FileUploader.SEND_SUCCEEDED:
                    FileUploadManager.this.onUploadSuccess(((FileUploader.UploadResult) msg.obj).getResponseBody());
                    break;
                case FileUploader.SEND_FAILED_EXPLORABLE:
                    FileUploadManager.this.onUploadSuccess(((FileUploader.UploadResult) msg.obj).getResponseBody());
                    break;
                case FileUploader.SEND_FAILED:
                    FileUploadManager.this.onUploadFailed(((FileUploader.UploadResult) msg.obj).getResponseBody());
                    break;
            }
            if (msg.obj != null)
                broadcastUploadStatus(((FileUploader.UploadResult) msg.obj).getMessage(),
                        ((FileUploader.UploadResult) msg.obj).getResponseBody());
        }

    }

    /**
     * Started service only; it offers no binding.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * The declaration order is the upload priority that FileTypeComparator sorts by.
     */
    enum FileType
    {
        session,
        status, error, gpsTrail, feedback, unknown
    }
}
