/*
 * Holds a byte array together with the timestamp given to it.
 */
package com.lansosdk.box;

public final class TimestampedData {

    long timestamp;
    byte[] data;

    public TimestampedData(long timestamp, byte[] data) {
        super();
        this.timestamp = timestamp;
        this.data = data;
    }
}
