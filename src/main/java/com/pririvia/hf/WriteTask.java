/*
 * Runs on the writer's handler thread and appends one JSON object per flush to the writer's file.
 * Each registered stream adds its unread samples. The first append is preceded by "{data:[", later
 * ones by a comma, and a closing write is followed by "]}".
 */
package com.pririvia.hf;

import com.pririvia.app.AppController;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;

class WriteTask implements Runnable {
    final RawDataWriter owner;

    WriteTask(RawDataWriter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        StringWriter writer = new StringWriter();
        String output = "";

        try {
            JsonWriter w = new JsonWriter(writer);
            w.beginObject();
            // owner.buffers is a HashSet, so the order of stream entries within each object is not
            // fixed.
            for (SampleStream buffer : owner.buffers)
                buffer.writeTo(w);
            w.endObject();
            w.close();
            output = writer.toString();
        } catch (IOException e) {
            //failed to write buffers
            e.printStackTrace();
        }

        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long write = System.currentTimeMillis();

            if( owner.firstWrite ) {
                AppController.getInstance().getStore().getStorage().saveSecureString(owner.fileName, "{data:[", true);
                owner.firstWrite = false;
                AppController.getInstance().getStore().getStorage().saveSecureString(owner.fileName, output, true);
            } else {
                AppController.getInstance().getStore().getStorage().saveSecureString(owner.fileName, ",", true);
                AppController.getInstance().getStore().getStorage().saveSecureString(owner.fileName, output, true);
            }
            if( owner.closing) {
                AppController.getInstance().getStore().getStorage().saveSecureString(owner.fileName, "]}", true);
            }
        // Clearing flushing last lets RawDataWriter.flush queue the next write, including a
        // retried closing request.
        owner.flushing.set(false);
    }
}
