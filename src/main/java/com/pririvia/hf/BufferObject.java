/*
 * Pairs one sample payload with its millisecond timestamp. toString prints a float array as a
 * comma-separated list in brackets and any other payload as "[not an array]".
 */
package com.pririvia.hf;

public class BufferObject<T> {
    protected T data;
    private long timestamp;

    public BufferObject(T data, long time) {
        this.data = data;
        this.timestamp = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public T getData() {
        return data;
    }

    /**
     * A null payload fails the instanceof check, so it also prints as "[not an array]".
     */
    private String formatData(T data) {
        String result;
        if( data instanceof float[] ) {
            StringBuilder sb = new StringBuilder("[");
            float[] dat = (float[]) data;
            for( int i=0; i<dat.length; i++ ) {
                if( i > 0 ) {
                    sb.append(",");
                }
                sb.append(dat[i]);
            }
            result = sb.append("]").toString();
        } else
            result = "[not an array]";

        return result;
    }

    @Override
    public String toString() {
        return "BufferObject{" +
                "data=" + formatData(data) +
                ", time=" + timestamp +
                '}';
    }
}
