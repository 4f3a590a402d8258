/*
 * Contract between sample streams and the component that writes them out.
 */
package com.pririvia.hf;

public interface FlushSink {
    void flush(boolean stop);
    void addBuffer(SampleStream buffer);

    public static interface FlushCallback {
        public void onFlushed();
    }
}
