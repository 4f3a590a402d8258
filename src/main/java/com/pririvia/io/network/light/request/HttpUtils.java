/*
 * Static helpers that send a POST, multipart POST, PUT or GET over HttpURLConnection and pass the
 * status code and response stream to a caller-supplied HttpResponseListener on the calling thread.
 * Each request carries an "apptype" header taken from the app notifier's status and uses the given
 * connect and read timeouts in milliseconds. The POST, PUT and GET helpers turn off automatic
 * redirects, and get and openGet follow 301, 302 and 303 themselves. The listener runs inside the
 * try block, so it must finish with the stream before returning, because the finally block then
 * closes the stream and disconnects. openGet instead returns the live connection and leaves
 * cleanup to its caller.
 */
package com.pririvia.io.network.light.request;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import com.pririvia.app.AppController;

public class HttpUtils {
    public static final String TAG = HttpUtils.class.getCanonicalName();
    public static final String APP_TYPE_HEADER = "apptype";

    /**
     * Called at most once per request with the final status and body stream; the stream is closed
     * as soon as onResponse returns.
     */
    public interface HttpResponseListener {
        public void onResponse(int code, InputStream bodyStream);
    }

    public static void postBody(String url, int connectTimeout, int socketTimeout, String data, HttpResponseListener l)
            throws IOException {
        URL u;
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            // Checked before anything is opened, so a null listener fails with
            // IllegalArgumentException and the finally block has nothing to clean up.
            if (l == null) throw new IllegalArgumentException("null listener");

            u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty(APP_TYPE_HEADER, String.valueOf(AppController.getInstance()
                    .getStore().getNotifier().getStatus()));
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a known length.
            connection.setChunkedStreamingMode(0);
            connection.connect();

            OutputStream os = connection.getOutputStream();
            // The body is always sent as UTF-8, and closing the stream ends it before the response
            // is read.
            os.write(data.getBytes("UTF-8"));
            os.close();

            // For error statuses HttpURLConnection's getInputStream throws, so that IOException
            // propagates to the caller instead of reaching the listener.
            int responseCode = connection.getResponseCode();
            stream = connection.getInputStream();
            l.onResponse(responseCode, stream);
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    public static void postMultipart(String url, int connectTimeout, int socketTimeout, String data,
                                     HashMap<String, String> args, HttpResponseListener l) throws
            IOException {
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            if (l == null) throw new IllegalArgumentException("null listener");

            // The current time in milliseconds gives a fresh boundary on each call, which the body
            // text is unlikely to contain.
            String boundary = "===" + System.currentTimeMillis() + "===";
            MultipartFormWriter writer = new MultipartFormWriter(url, "UTF-8", boundary, connectTimeout, socketTimeout);

            // The raw data becomes the first part, named "stub", followed by one text part per
            // args entry in the map's iteration order.
            writer.addContent(data);
            if (args != null && !args.isEmpty()) {
                for (String k : args.keySet()) {
                    writer.addField(k, args.get(k));
                }
            }

            // finish writes the closing boundary and closes the writer, which has to happen before
            // the response code is requested.
            connection = writer.finish();
            int responseCode = connection.getResponseCode();
            stream = connection.getInputStream();
            l.onResponse(responseCode, stream);
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    public static void put(String url, int connectTimeout, int socketTimeout, HttpResponseListener l) throws IOException {
        URL u;
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            if (l == null) throw new IllegalArgumentException("null listener");

            u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty(APP_TYPE_HEADER, String.valueOf(AppController.getInstance()
                    .getStore().getNotifier().getStatus()));
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            stream = connection.getInputStream();
            l.onResponse(responseCode, stream);
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    public static void get(String url, int connectTimeout, int socketTimeout, HttpResponseListener l)
            throws IOException {
        URL u;
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            if (l == null) throw new IllegalArgumentException("null listener");

            u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty(APP_TYPE_HEADER, String.valueOf(AppController.getInstance()
                    .getStore().getNotifier().getStatus()));
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // On 302, 301 or 303 the Location header is fetched by calling get again with the same
            // timeouts and listener, so the listener sees only the final response. If Location is
            // empty, nothing further happens and the listener is not called.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                String redirect = connection.getHeaderField("Location");

                if (!TextUtils.isEmpty(redirect)) {
                    HttpUtils.get(redirect, connectTimeout, socketTimeout, l);
                }
            } else {
                stream = connection.getInputStream();
                l.onResponse(responseCode, stream);
            }
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Works like get but returns the connected HttpURLConnection instead of using a listener, so
     * the caller must read and disconnect it. Redirects are followed recursively, so the result
     * belongs to the last hop. It is null when a redirect has no Location header.
     */
    public static HttpURLConnection openGet(String url, int connectTimeout, int socketTimeout) throws IOException {
        HttpURLConnection connection = null;
        URL u = new URL(url);
        connection = (HttpURLConnection) u.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty(APP_TYPE_HEADER, String.valueOf(AppController.getInstance()
                .getStore().getNotifier().getStatus()));
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(socketTimeout);
        connection.setInstanceFollowRedirects(false);
        connection.setDoInput(true);
        connection.connect();

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
            String redirect = connection.getHeaderField("Location");
            if (!TextUtils.isEmpty(redirect)) {
                connection = openGet(redirect, connectTimeout, socketTimeout);
            } else {
                connection = null;
            }
        }
        return connection;
    }
}
