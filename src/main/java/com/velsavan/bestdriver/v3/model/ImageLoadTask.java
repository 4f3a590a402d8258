/*
 * Downloads one image over HTTP off the main thread, optionally scales it, and saves it to
 * AppStorage under the given cache key before telling a listener on the main thread.
 * doInBackground runs loadAndCache, which calls downloadBitmap, and onPostExecute hands the result
 * to notifyListener. The listener fires only when both the download and the save succeeded, and it
 * receives the cache key as the path.
 */
package com.velsavan.bestdriver.v3.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pririvia.app.AppController;
import com.velsavan.bestdriver.io.cache.AppStorage;
import com.velsavan.bestdriver.v3.ui.BitmapUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    public interface ImageSavedListener {
        void onImageSavedAtPath(String path, Context context);
    }

    private Context context;
    private ImageSavedListener listener;
    private String cacheKey;
    private int size;

    /**
     * A size of zero or less keeps the downloaded bitmap at its original dimensions.
     */
    public ImageLoadTask(Context context, ImageSavedListener listener, String cacheKey, int size) {
        this.context = context;
        this.listener = listener;
        this.cacheKey = cacheKey;
        this.size = size;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return loadAndCache(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        notifyListener(bitmap);
    }

    /**
     * Expects the URL as the first execute argument. A cancelled task or a failed download returns
     * null before anything is scaled or stored, and a failed save also returns null.
     */
    protected Bitmap loadAndCache(String... params) {
        String url = params[0];
        Bitmap bitmap = downloadBitmap(url);

        if (isCancelled() || bitmap == null)
            return null;

        if (size > 0)
            bitmap = BitmapUtils.scaleBitmap(bitmap, size);

        if (((AppStorage) AppController.getInstance().getStore().getStorage()).saveBitmap(cacheKey, bitmap))
            return bitmap;
        else
            return null;
    }

    /**
     * Clearing the context after the callback means the finished task keeps no reference to it.
     */
    protected void notifyListener(Bitmap bitmap) {
        if (bitmap != null) {
            if (listener != null)
                listener.onImageSavedAtPath(cacheKey, context);
        }
        context = null;
    }

    // Skips fully; when the wrapped stream skips nothing, reads a single byte instead
    class SkippingInputStream extends FilterInputStream {
        public SkippingInputStream(InputStream in) {
            super(in);
        }

        /**
         * Returns the number of bytes skipped; the loop stops short of n when read reports the end
         * of the stream.
         */
        @Override
        public long skip(long n) throws IOException {
            long m = 0L;
            while (m < n) {
                long _m = in.skip(n-m);
                if (_m == 0L) {
                    if (read() < 0)
                        break;
                    _m = 1L;
                }
                m += _m;
            }
            return m;
        }
    }

    private Bitmap downloadBitmap(String url) {
        InputStream is = null;
        Bitmap bitmap = null;

        if (url == null) {
            return null;
        }

        // The client is created per call and shut down in the finally block on every path,
        // including the early null return for a non-200 status.
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    is = entity.getContent();
                    // The stream is closed and the entity consumed in the inner finally, even when
                    // decoding returns null.
                    return BitmapFactory.decodeStream(new SkippingInputStream(is));
                } finally {
                    if (is != null)
                        is.close();

                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Any failure, including I/O and decode errors, aborts the request and falls through
            // to return null, since bitmap is never assigned.
            getRequest.abort();
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }

        return bitmap;
    }
}
