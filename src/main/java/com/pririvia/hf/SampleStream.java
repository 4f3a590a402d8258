/*
 * Connects one sensor channel to the writer. Each sample goes into the ring, and a ring nearing
 * capacity requests a normal flush. Stopping requests a closing flush, and writeTo places the
 * ring's contents under the stream's name.
 */
package com.pririvia.hf;

import com.pririvia.co.trip.SensorReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class SampleStream implements SensorReader.SampleListener {
    public static final String TAG = SampleStream.class.getCanonicalName();
    private SampleRing ring;
    private FlushSink manager;
    private String name;

    public SampleStream(String name, String label, FlushSink flusher, int sampleRate, int bufferMinutes) {
        // The stream registers itself with the flusher here, so it is included in every later
        // write.
        if( flusher == null ) throw new IllegalArgumentException("null manager");
        this.name = name;
        this.manager = flusher;
        flusher.addBuffer(this);
        ring = new SampleRing(60 * bufferMinutes * sampleRate, sampleRate, label);
    }

    @Override
    public void onSample(float[] values, long time) {
        ring.add(new BufferObject(values, time));

        if( ring.needsFlush() && manager != null) {
            manager.flush(false);
        }
    }

    @Override
    public void onStop() {
        if( manager != null ) {
            manager.flush(true);
        }
    }

    public void writeTo(JsonWriter w) throws IOException {
        // A ring holding zero or one unread sample is skipped, so a lone sample waits for a later
        // write.
        if( ring.size() > 1 ) {
            w.name(name);
            ring.writeTo(w);
        }
    }

}
