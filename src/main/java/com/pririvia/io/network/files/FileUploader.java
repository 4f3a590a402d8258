/*
 * Runs one background thread that posts one file at a time as a multipart form to a URL chosen
 * from the file's name, then reports the outcome to a Handler. enqueue and run meet on a shared
 * lock: enqueue sets filePath and busy and notifies, and run waits for filePath, uploads, sends
 * the result and clears both fields. enqueue ignores calls made while busy, so callers send the
 * next file only after the previous result. Because run holds the lock during an upload, enqueue
 * and cancel block until the upload ends. cancel clears running, which ends the loop and drops any
 * later result.
 */
package com.pririvia.io.network.files;

import android.os.Handler;
import android.os.Message;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;
import com.pririvia.co.common.DailyUsage;
import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.io.network.NetworkUtils;
import com.pririvia.io.network.light.request.MultipartFormWriter;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader extends Thread
{
    public final static String CLASS_NAME = FileUploader.class.getCanonicalName();
    /**
     * These values become Message.what. The explorable status marks a file that will not be sent:
     * it has no URL, its preference is missing, or the server rejected it while discard-on-reject
     * is set.
     */
    public final static int SEND_SUCCEEDED = 2;
    public final static int SEND_FAILED_EXPLORABLE = 3;
    public final static int SEND_FAILED = 1;
    /**
     * State for one file. enqueue sets it and run reads it on the worker thread, both under lock.
     */
    private UploadCategory fileType;
    private String filePath;
    private String uploadUrl;
    private boolean running = false;
    /**
     * True from enqueue until run has finished that file.
     */
    private boolean busy = false;
    private final Object lock = new Object();
    private Handler handler;


    public FileUploader(Handler handler)
    {
        this.handler = handler;
        running = true;
    }

    public void enqueue(String file)
    {
        synchronized (lock)
        {
            // A call made while busy is dropped without notice. The type and URL are derived
            // before run is woken.
            if (!busy)
            {
                filePath = file;
                fileType = detectFileType();
                resolveUploadUrl();
                busy = true;
                lock.notifyAll();
            }
        }
    }

    private void resolveUploadUrl()
    {
        // Picks the URL from the category. Unknown files get a null URL, which upload turns into
        // an explorable failure with no network call.
        switch (fileType)
        {
            case gpsTrail:
                uploadUrl = AppController.getInstance().getStore().getConfig().getGpsSessionDataUrl();
                break;
            case session:
                uploadUrl = AppController.getInstance().getStore().getConfig().getSessionUrl();
                break;
            case sensors:
                uploadUrl = AppController.getInstance().getStore().getConfig().getSensorsSessionDataUrl();
                break;
            case extra_sensors:
                uploadUrl = AppController.getInstance().getStore().getConfig().getExSensorsSessionDataUrl();
                break;
            case drv_pass:
                uploadUrl = AppController.getInstance().getStore().getConfig().getDrivingEventsDataUrl();
                break;
            case status:
                uploadUrl = AppController.getInstance().getStore().getConfig().getPingUrl();
                break;
            case feedback:
                uploadUrl = AppController.getInstance().getStore().getConfig().getFeedbackUrl();
                break;
            case error:
                uploadUrl = AppController.getInstance().getStore().getConfig().getErrorUrl();
                break;
            default:
                uploadUrl = null;
        }
    }

    @Override
    public void run()
    {
        synchronized (lock)
        {
            while (running)
            {
                // The loop guards against spurious wakeups. Interrupts are swallowed, so only
                // enqueue or cancel end the wait.
                while (running && filePath == null)
                {
                    try
                    {
                        lock.wait();
                    } catch (InterruptedException ignored) {}
                }

                if (!running)
                    break;

                // Runs while holding lock, since wait is the only place the lock is released.
                UploadResult result = upload();
                // A result that finishes after cancel is not delivered.
                if (isRunning())
                    sendResult(result);

                // Cleared only after sendResult, because sendResult reads filePath to get the file
                // name.
                filePath = null;
                busy = false;
            }
        }
    }

    private void sendResult(UploadResult result)
    {
        Message msg = handler.obtainMessage();
        // The responseBody field is overwritten with the bare file name. The server reply stays in
        // message.
        result.setResponseBody(fileName(filePath));
        msg.what = result.getStatus();
        msg.obj = result;
        msg.sendToTarget();
    }

    private UploadResult upload()
    {
        UploadResult result;
        InputStream is = null;
        if (uploadUrl == null)
        {
            result = new UploadResult(SEND_FAILED_EXPLORABLE, null);

        } else
        {
            MultipartFormWriter multipartFormWriter = null;
            HttpURLConnection conn = null;
            try
            {
                HashMap<String, String> params = new HashMap<String, String>();
                // These categories take extra form fields from a JSON preference stored under the
                // file name. A missing preference returns an explorable failure.
                if (fileType == UploadCategory.gpsTrail ||
                        fileType == UploadCategory.status ||
                        fileType == UploadCategory.sensors ||
                        fileType == UploadCategory.extra_sensors ||
                        fileType == UploadCategory.drv_pass)
                {
                    String json = AppController.getInstance().getStore().getStorage().getPreference(fileName(filePath));
                    if (json == null)
                        return new UploadResult(SEND_FAILED_EXPLORABLE, null);
                    HashMap hashMap = new Gson().fromJson(json, HashMap.class);

                    if (hashMap != null && hashMap.size() > 0)
                    {
                        Set<String> keySet = hashMap.keySet();
                        // A duration entry is cast to String and parsed as an int, then recorded
                        // as daily usage for this category. All entries then become form fields.
                        for (String key: keySet)
                            if (key.equals("duration"))
                                DailyUsage.recordUsage(fileType,
                                        Integer.parseInt((String) hashMap.get("duration")));

                        params.putAll(hashMap);
                    }
                } else
                {
                    // Other categories record usage with a duration of 0.
                    DailyUsage.recordUsage(fileType, 0);
                }


                String connType = NetworkUtils.isOnWifi(AppController.getInstance().getContext())
                        ? "wifi" : "cellular";
                params.put("connection", connType);

                // Files whose path does not contain .zip also carry the config id, app version and
                // OS fields.
                if (!filePath.contains(".zip"))
                {
                    params.put("iid", String.valueOf(AppController.getInstance()
                            .getStore().getStorage().getConfigId()));
                    params.put("appVer", DeviceUtils.getVersionName());
                    params.put("OS", "Android");
                }
                File file = new File(filePath);
                // The boundary includes the current time in milliseconds, making a clash with file
                // content unlikely.
                String postBoundary = "===" + System.currentTimeMillis() + "===";
                multipartFormWriter =
                        new MultipartFormWriter(uploadUrl,
                                "UTF-8", postBoundary,
                                3000,
                                5000);
                multipartFormWriter.addFile(filePath, file);

                if (params != null)
                {
                    Set<String> keys = params.keySet();
                    for (String key : keys)
                        multipartFormWriter.
                                addField(key, params.get(key));
                }

                conn = multipartFormWriter.finish();

                int status = conn.getResponseCode();
                // Only HTTP 200 reads the body. Its first line is parsed as JSON, and a status
                // other than 1 is a rejection. Example: with status 0 and discard-on-reject true
                // the result is explorable, so the manager deletes the file; with it false the
                // result is SEND_FAILED and the file stays stored. An empty body counts as
                // success.
                if (status == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();
                    BufferedReader eis =
                            new BufferedReader(new InputStreamReader(is));
                    String responseBody = eis.readLine();
                    if (responseBody != null)
                    {
                        JSONObject jObject = new JSONObject(responseBody);
                        if (jObject.getInt("status") != 1)
                        {
                            boolean explorable = AppController.getInstance().getStore().getStorage().isDiscardOnReject();
                            EventLogger.getInstance().logEvent(EventLogger.EventType.file_upload_failed,
                                    fileName(filePath) + ",st:"
                                            + jObject.getInt("status") + ", ex:" + explorable + ", mes:"
                                            + jObject.getString("message"));
                            int response = explorable ? SEND_FAILED_EXPLORABLE :
                                    SEND_FAILED;
                            return new UploadResult(response, responseBody);
                        }
                    }
                    eis.close();
                    return new UploadResult(SEND_SUCCEEDED, responseBody);
                } else
                {
                    // Other HTTP codes are logged with the URL and the code, and reported as a
                    // plain failure.
                    reportError(null, status);
                    return new UploadResult(SEND_FAILED, null);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                return new UploadResult(SEND_FAILED, null);
            } catch (Exception e)
            {
                e.printStackTrace();
                reportError(e.getLocalizedMessage(), 0);
                return new UploadResult(SEND_FAILED, null);
            } finally
            {
                // Runs on every exit, including the early return, so the stream and connection are
                // always released.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    } catch (IOException ioe){}
                }
                if (conn != null)
                    conn.disconnect();
            }
        }
        return result;
    }

    private void reportError(String errMsg, int statusCode)
    {
        StringBuilder sb = new StringBuilder();
        sb = sb.append("error:")
                .append(fileName(filePath)).append(",");
        sb.append(uploadUrl);
        if (errMsg != null)
            sb.append(",").append(errMsg);
        sb.append(",").append(statusCode);
        EventLogger.getInstance().logEvent(EventLogger.EventType.server_request_fail, sb.toString());
    }

    private UploadCategory detectFileType()
    {
        // Uses contains on the bare name, and the first match wins. So session_1_hf is sent as
        // sensors and gpst_session as a GPS trail.
        String fileName = fileName(filePath);
        if (fileName.contains("gpst_"))
            return UploadCategory.gpsTrail;
        if (fileName.contains("_hf"))
            return UploadCategory.sensors;
        if (fileName.contains("_extr"))
            return UploadCategory.extra_sensors;
        if (fileName.contains("_drv_pass"))
            return UploadCategory.drv_pass;
        if (fileName.contains("app_error_"))
            return UploadCategory.error;
        if (fileName.contains("session"))
            return UploadCategory.session;
        if (fileName.contains("ping"))
            return UploadCategory.status;
        if (fileName.contains("feedback"))
            return UploadCategory.feedback;
        return UploadCategory.unknown;
    }

    private String fileName(String path)
    {
        // Keeps the part after the last slash, or the whole path when there is none.
        int ix = path.lastIndexOf('/');
        if (ix != -1) path = path.substring(ix + 1, path.length());
        return path;
    }

    public synchronized void cancel(boolean force)
    {
        synchronized (lock)
        {
            // Clears running and wakes run so its loop exits. With force false this happens only
            // when no file is pending.
            if (!busy || force)
            {
                running = false;
                lock.notifyAll();
            }
        }
    }

    public boolean isRunning()
    {
        synchronized (lock)
        {
            return running;
        }
    }

    public enum UploadCategory
    {
        gpsTrail,
        session,
        status,
        error,
        feedback,
        unknown,
        sensors,
        extra_sensors,
        drv_pass
    }

    /**
     * Carries the status used as msg.what, the server reply as message, and the file name in
     * responseBody once sendResult sets it.
     */
    static class UploadResult
    {
        private String message, responseBody;
        private int status;

        UploadResult(int st, String msg)
        {
            this.status = st;
            this.message = msg;
        }

        String getResponseBody()
        {
            return responseBody;
        }

        void setResponseBody(String responseBody)
        {
            this.responseBody = responseBody;
        }

        String getMessage()
        {
            return message;
        }

        int getStatus()
        {
            return status;
        }

        public String toString()
        {
            return "SendingResult{" +
                    "status=" + status +
                    "}";
        }
    }
}
