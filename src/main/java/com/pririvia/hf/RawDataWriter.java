package com.pririvia.hf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.pririvia.app.AppController;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gathers every registered stream into a single file. Writes run on a background thread so the
 * sensor callbacks are not blocked.
 */
public class RawDataWriter implements FlushSink {
    public static final String TAG = RawDataWriter.class.getCanonicalName();

    boolean firstWrite = true;

    Set<SampleStream> buffers = new HashSet<>();

    AtomicBoolean flushing = new AtomicBoolean(false);
    boolean closing = false;
    String fileName;

    private Handler handler;
    private Runnable flushTask = new WriteTask(this);

    public RawDataWriter(long startTime) {
        // The name is the start time in milliseconds followed by "_rawhf.txt".
        this.fileName = (startTime <= 0 ? System.currentTimeMillis() : startTime) + "_rawhf" + ".txt";
        handler = createHandler(TAG);
    }

    public void finishFile() {
        if (!TextUtils.isEmpty(fileName)) {
            AppController.getInstance().getStore().getStorage().deleteFile(fileName);
        }
    }

    protected Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return new Handler(thread.getLooper());
    }

    @Override
    public void addBuffer(SampleStream buffer) {
        buffers.add(buffer);
    }

    @Override
    public synchronized void flush(boolean stop) {
        // While a write is queued or running, new requests are dropped, so at most one task is
        // pending. A request with stop true is retried once the pending task has run. Once the
        // closing write is queued, later requests are dropped, so the file is closed once.
        if (this.closing) {
            return;
        }
        if (!flushing.get()) {
            flushing.set(true);
            this.closing = stop;
            this.handler.post(this.flushTask);
        } else if (stop) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    flush(true);
                }
            });
        }
    }
}
