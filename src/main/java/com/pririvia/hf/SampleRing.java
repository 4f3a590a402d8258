/*
 * Fixed-size ring of timestamped three-axis samples. add fills it until unread samples reach
 * capacity and then drops new ones, and needsFlush reports when free space runs low. writeTo
 * drains every unread sample into a JSON object: a label array of triples plus a parallel TS
 * array.
 */
package com.pririvia.hf;

import com.pririvia.co.DeviceUtils;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SampleRing {
    private BufferObject<float[]> buffers[];
    private int capacity;
    private int readIndex;
    private int writeIndex;
    /**
     * totalCount counts samples ever added and consumedCount those written out; their difference
     * is the unread count.
     */
    private int consumedCount;
    private int totalCount;

    private int sampleRateHz;

    private AtomicBoolean writing = new AtomicBoolean(false);
    private String label;

    public SampleRing(int capacity, int sampleRateHz, String label) {
        super();
        buffers = (BufferObject<float[]>[]) new BufferObject[capacity];
        this.capacity = capacity;
        readIndex = -1;
        writeIndex = -1;
        consumedCount = 0;
        totalCount = 0;
        this.sampleRateHz = sampleRateHz;
        this.label = label;
    }

    public synchronized void add(BufferObject<float[]> obj) {
        if( consumedCount == -1 || capacity > (totalCount-consumedCount) ) {
            writeIndex = (writeIndex + 1) % capacity;
            buffers[writeIndex] = obj;
            totalCount++;
        }
    }

    /**
     * Solving the test gives a flush once unread samples exceed 900 * capacity / (900 + rate).
     * With capacity 45000 at 50 Hz, that is about 42632 samples.
     */
    public boolean needsFlush() {
        // Returns false while writeTo is draining, so no second flush is requested mid-write.
        if( writing.get() ) return false;

        int currentSize = totalCount - consumedCount;

        float sizeInSec = ((float) currentSize) / (60.0f * sampleRateHz);
        float leftTimeSec = (float) (capacity - currentSize) / sampleRateHz;

        float r = sizeInSec * 0.1f * (sampleRateHz/15.0f);
        if( (float) leftTimeSec < r * 10f) { //flush when the remaining buffer time gets short
            return true;
        }
        return false;
    }

    public int size() {
        return (totalCount - consumedCount);
    }

    public void writeTo(JsonWriter w) throws IOException {
        writing.set(true);
        w.beginObject();
        // readIndex starts at -1 and advances one slot per written sample, so after a full drain
        // it equals writeIndex.
        int number = consumedCount + 1;
        int total = totalCount;

        if( number <= total) {
            int len = total - consumedCount;
            long[] timeStamps = new long[len];

            w.name(label);
            w.beginArray();
            for( int i=0; i<len; i++ ) {
                readIndex = (readIndex + 1) % capacity;
                BufferObject<float[]> obj = buffers[readIndex];

                w.beginArray();
                timeStamps[i] = obj.getTimestamp();
                // Only the first three values of each sample are written, rounded to five decimal
                // places.
                w.value(DeviceUtils.roundToPlaces(obj.getData()[0], 5));
                w.value(DeviceUtils.roundToPlaces(obj.getData()[1], 5));
                w.value(DeviceUtils.roundToPlaces(obj.getData()[2], 5));
                w.endArray();
            }
            w.endArray();

            w.name("TS");
            w.beginArray();
            for( long ts : timeStamps ) {
                w.value(ts);
            }
            w.endArray();

            consumedCount += len;
        }
        w.endObject();
        writing.set(false);
    }

}
