package com.lansosdk.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's MediaExtractor under Robolectric, which has no media parser: a test registers a
 * file's tracks (format, sample times and sizes; sample k of a track holds the byte k throughout), as ShadowSampleMuxer
 * does for each file it writes with where each sample's bytes lie in it, and the extractor reads them back sample by
 * sample like the platform one, leaving the caller's buffer position alone.
 */
@Implements(MediaExtractor.class)
public class ShadowTrackExtractor {

    private static final Map<String, List<Track>> FILES = new HashMap<>();
    private static final java.util.Set<String> WRITTEN = new java.util.HashSet<>();

    private static final class Track {
        final MediaFormat format;
        final long[] timesUs;
        final int[] sampleSizes;
        final String path;
        final long[] offsets;

        Track(MediaFormat format, long[] timesUs, int[] sampleSizes, String path, long[] offsets) {
            this.format = format;
            this.timesUs = timesUs;
            this.sampleSizes = sampleSizes;
            this.path = path;
            this.offsets = offsets;
        }
    }

    private List<Track> tracks = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private int[] positions = new int[0];

    /** Registers a track of {@code path}: one sample of {@code sampleSize} bytes at each time; the first is a key frame. */
    public static void addTrack(String path, MediaFormat format, long[] timesUs, int sampleSize) {
        int[] sizes = new int[timesUs.length];
        java.util.Arrays.fill(sizes, sampleSize);
        addTrack(path, format, timesUs, sizes);
    }

    /** Registers a track of {@code path} whose samples have the given sizes. */
    public static void addTrack(String path, MediaFormat format, long[] timesUs, int[] sampleSizes) {
        addTrack(path, format, timesUs, sampleSizes, null);
    }

    private static void addTrack(String path, MediaFormat format, long[] timesUs, int[] sampleSizes, long[] offsets) {
        // what a test registers takes the place of what the muxer wrote there
        if (WRITTEN.remove(path)) {
            FILES.remove(path);
        }
        List<Track> list = FILES.get(path);
        if (list == null) {
            list = new ArrayList<>();
            FILES.put(path, list);
        }
        list.add(new Track(format, timesUs, sampleSizes, path, offsets));
    }

    /** Registers the tracks a muxer wrote to {@code path}, each sample's bytes at its offset, in place of what was there. */
    static void addWrittenTracks(String path, List<MediaFormat> formats, List<long[]> timesUs, List<int[]> sampleSizes,
            List<long[]> offsets) {
        FILES.remove(path);
        for (int t = 0; t < formats.size(); t++) {
            // as a device's extractor reports it: the size of the track's largest sample
            int max = 0;
            for (int size : sampleSizes.get(t)) {
                max = Math.max(max, size);
            }
            formats.get(t).setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, max);
            addTrack(path, formats.get(t), timesUs.get(t), sampleSizes.get(t), offsets.get(t));
        }
        WRITTEN.add(path);
    }

    @Resetter
    public static void reset() {
        FILES.clear();
        WRITTEN.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws java.io.IOException {
        List<Track> list = FILES.get(path);
        if (list == null) {
            throw new java.io.IOException("no media registered at " + path);
        }
        tracks = list;
        positions = new int[list.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        if (!selected.contains(index)) {
            selected.add(index);
        }
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(Integer.valueOf(index));
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int index : selected) {
            Track track = tracks.get(index);
            if (positions[index] < track.timesUs.length
                    && (best < 0 || track.timesUs[positions[index]] < tracks.get(best).timesUs[positions[best]])) {
                best = index;
            }
        }
        return best;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int index = getSampleTrackIndex();
        if (index < 0) {
            return -1;
        }
        Track track = tracks.get(index);
        int size = track.sampleSizes[positions[index]];
        byte[] sample = new byte[size];
        if (track.offsets == null) {
            java.util.Arrays.fill(sample, (byte) positions[index]);
        } else {
            try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(track.path, "r")) {
                file.seek(track.offsets[positions[index]]);
                file.readFully(sample);
            } catch (java.io.IOException e) {
                return -1;
            }
        }
        ByteBuffer out = buffer.duplicate();
        out.limit(out.capacity()).position(offset);
        out.put(sample);
        buffer.limit(offset + size).position(offset);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        int index = getSampleTrackIndex();
        return index < 0 ? -1 : tracks.get(index).timesUs[positions[index]];
    }

    @Implementation
    protected int getSampleFlags() {
        int index = getSampleTrackIndex();
        // Only a track's first sample is marked sync; a device's extractor marks each key frame
        // the file holds.
        return index >= 0 && positions[index] == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        int index = getSampleTrackIndex();
        if (index < 0) {
            return false;
        }
        positions[index]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode is ignored: each selected track goes to its last sample at or before timeUs,
        // key frame or not, where Android's extractor seeks to a sync sample as the mode says.
        for (int index : selected) {
            long[] times = tracks.get(index).timesUs;
            int i = 0;
            while (i + 1 < times.length && times[i + 1] <= timeUs) {
                i++;
            }
            positions[index] = i;
        }
    }

    @Implementation
    protected void release() {
    }
}
