package com.lansosdk.stubs;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's MediaMuxer under Robolectric: Robolectric's own muxer shadow, which writes each
 * sample's bytes to the file, that also keeps each sample's track and time, so a test can read the times
 * a file was written with; and, for a test that turns it on (setReadBack), once stopped the file can be read
 * back through MediaExtractor (ShadowTrackExtractor) with the tracks, times and sample bytes written, as a device
 * reads the MP4 it wrote.
 */
@Implements(MediaMuxer.class)
public class ShadowSampleMuxer extends ShadowMediaMuxer {

    private static final List<long[]> SAMPLES = new ArrayList<>();
    private static final Map<Long, Written> FILES = new HashMap<>();
    private static boolean readBack;

    private static final class Written {
        final String path;
        final List<MediaFormat> formats = new ArrayList<>();
        final List<List<long[]>> samples = new ArrayList<>();
        long bytes;

        Written(String path) {
            this.path = path;
        }
    }

    @RealObject
    private MediaMuxer muxer;

    /** The samples written since the test began, each {track, time in us, size}. */
    public static synchronized List<long[]> samples() {
        return new ArrayList<>(SAMPLES);
    }

    @Resetter
    public static synchronized void reset() {
        SAMPLES.clear();
        FILES.clear();
        readBack = false;
    }

    /** Whether files written from now on can be read back through MediaExtractor; off as each test starts. */
    public static synchronized void setReadBack(boolean on) {
        readBack = on;
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
        synchronized (ShadowSampleMuxer.class) {
            FILES.put(handle, new Written(path));
        }
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        int index = ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        synchronized (ShadowSampleMuxer.class) {
            Written file = FILES.get(nativeObject);
            if (file != null) {
                file.formats.add(ReflectionHelpers.callConstructor(MediaFormat.class, ClassParameter.from(Map.class, map)));
                file.samples.add(new ArrayList<long[]>());
            }
        }
        return index;
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
            int offset, int size, long presentationTimeUs, int flags) {
        synchronized (ShadowSampleMuxer.class) {
            SAMPLES.add(new long[] {trackIndex, presentationTimeUs, size});
            Written file = FILES.get(nativeObject);
            if (file != null && trackIndex < file.samples.size()) {
                // Offsets count from byte 0 with sample bytes back to back, unlike the MP4
                // Android's MediaMuxer writes, where a header precedes them.
                file.samples.get(trackIndex).add(new long[] {presentationTimeUs, size, file.bytes});
            }
            if (file != null) {
                file.bytes += size;
            }
        }
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        Written file;
        synchronized (ShadowSampleMuxer.class) {
            file = FILES.remove(nativeObject);
        }
        if (file == null || !readBack) {
            return;
        }
        List<long[]> times = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        List<long[]> offsets = new ArrayList<>();
        for (List<long[]> samples : file.samples) {
            long[] t = new long[samples.size()];
            int[] n = new int[samples.size()];
            long[] o = new long[samples.size()];
            for (int i = 0; i < t.length; i++) {
                t[i] = samples.get(i)[0];
                n[i] = (int) samples.get(i)[1];
                o[i] = samples.get(i)[2];
            }
            times.add(t);
            sizes.add(n);
            offsets.add(o);
        }
        ShadowTrackExtractor.addWrittenTracks(file.path, file.formats, times, sizes, offsets);
    }
}
