package com.lansosdk.stubs;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's MediaMuxer under Robolectric: Robolectric's own muxer shadow, which writes each
 * sample's bytes to the file, that also keeps each sample's track and time, so a test can read the times
 * a file was written with.
 */
@Implements(MediaMuxer.class)
public class ShadowSampleMuxer extends ShadowMediaMuxer {

    private static final List<long[]> SAMPLES = new ArrayList<>();

    /** The samples written since the test began, each {track, time in us, size}. */
    public static synchronized List<long[]> samples() {
        return new ArrayList<>(SAMPLES);
    }

    @Resetter
    public static synchronized void reset() {
        SAMPLES.clear();
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
            int offset, int size, long presentationTimeUs, int flags) {
        synchronized (ShadowSampleMuxer.class) {
            SAMPLES.add(new long[] {trackIndex, presentationTimeUs, size});
        }
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
    }
}
