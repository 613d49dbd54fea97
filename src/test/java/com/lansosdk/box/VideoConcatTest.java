package com.lansosdk.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.lansosdk.stubs.ShadowSampleMuxer;
import com.lansosdk.stubs.ShadowTrackExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoConcatTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static long[] times(int frames) {
        return TestVideos.times(frames, 40_000L);
    }

    /** A clip whose video samples are 100 bytes at the given times; audio samples of audioSize bytes, if any, at the same times. */
    private String clip(String name, long[] times, int audioSize) {
        String path = path(name);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100);
        ShadowTrackExtractor.addTrack(path, video, times, 100);
        if (audioSize > 0) {
            ShadowTrackExtractor.addTrack(path, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), times, audioSize);
        }
        return path;
    }

    /** Times written to one muxer track. */
    private static long[] written(int track) {
        List<Long> list = new ArrayList<>();
        for (long[] sample : ShadowSampleMuxer.samples()) {
            if (sample[0] == track) {
                list.add(sample[1]);
            }
        }
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    @Test
    public void clipsAreJoinedByStreamCopy() {
        String out = path("joined.mp4");
        String first = clip("a.mp4", times(5), 10);

        assertTrue(VideoConcat.checkFirstFrameIsKey(first));
        assertTrue(new VideoConcat().executeConcatMP4(Arrays.asList(first, clip("b.mp4", times(3), 10)), out));
        // 8 video samples of 100 bytes and 8 audio samples of 10; the second clip starts where the first's
        // last sample ends, one 40 ms interval after its time, so no two samples share a time.
        assertEquals(8 * 110, new File(out).length());
        long[] expected = {0, 40_000, 80_000, 120_000, 160_000, 200_000, 240_000, 280_000};
        assertArrayEquals(expected, written(0));
        assertArrayEquals(expected, written(1));
    }

    @Test
    public void repeatedTimesAndAFirstTwoByteAudioSampleAreDropped() {
        String out = path("out.mp4");
        assertTrue(new VideoConcat().executeConcatMP4(
                Arrays.asList(clip("a.mp4", new long[] {0, 40_000, 40_000, 20_000, 80_000}, 2)), out));

        assertArrayEquals(new long[] {0, 40_000, 80_000}, written(0));
        assertArrayEquals(new long[] {40_000, 80_000}, written(1));
    }

    @Test
    public void aFileWithoutVideoHasNoKeyFrame() {
        String audio = path("audio.m4a");
        ShadowTrackExtractor.addTrack(audio, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), times(2), 10);
        assertFalse(VideoConcat.checkFirstFrameIsKey(audio));
    }

    @Test
    public void aMissingClipIsSkipped() {
        String out = path("out.mp4");
        assertTrue(new VideoConcat().executeConcatMP4(Arrays.asList(path("missing.mp4"), clip("a.mp4", times(3), 10)), out));
        assertEquals(3 * 110, new File(out).length());
        assertFalse(new VideoConcat().executeConcatMP4(Arrays.asList(path("a.mp4")), null));
    }

    @Test
    public void anOutputPathTheMuxerCannotCreateFails() {
        String out = path("no-such-dir/out.mp4");
        assertFalse(new VideoConcat().executeConcatMP4(Arrays.asList(clip("a.mp4", times(3), 10)), out));
    }
}
