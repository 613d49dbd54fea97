/*
 * Tests AudioTimeline's wrapping of positions into a looped range, and AudioMixEncodePad's mixing
 * of PCM file segments onto a silent head. For the mix tests, a PCM file is written whose value
 * changes each second, segments are added with offsets, ranges, volume and looping, and the head
 * is pumped until it runs out. Each chunk reaching the tail is recorded as its pts and first
 * sample, which makes the timing and volume visible.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTimelineTest {

    @Test
    public void positionsWrapInsideTheRangeOnlyWhenLooping() {
        AudioTimeline timeline = new AudioTimeline(10_000_000L);
        timeline.setRange(1_000_000L, 3_000_000L);

        // Without looping, wrapPosition answers -1 even for a position inside the range.
        assertEquals(-1, timeline.wrapPosition(2_000_000L));
        timeline.setLoopEnabled(true);
        // The asserted values fit start plus position modulo range length: 1 s + (5 s mod 2 s) = 2
        // s.
        assertEquals(2_000_000L, timeline.wrapPosition(5_000_000L));
        // A wrapped jump raises seekDetected; the next, continuous call clears it again.
        assertTrue(timeline.seekDetected.get());
        assertEquals(2_100_000L, timeline.wrapPosition(5_100_000L));
        assertFalse(timeline.seekDetected.get());
    }

    /** Three seconds of 44100 Hz 16-bit stereo PCM whose samples hold 1000, 2000, 3000 in seconds 0, 1, 2. */
    private static String pcm() throws Exception {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        String path = FileUtils.createTempPath(".pcm");
        // Three seconds at 176400 bytes a second.
        byte[] data = new byte[3 * 176400];
        for (int i = 0; i < data.length; i += 2) {
            // Byte i belongs to second i / 176400, which holds (second + 1) × 1000, stored
            // little-endian with the low byte first.
            int value = (i / 176400 + 1) * 1000;
            data[i] = (byte) value;
            data[i + 1] = (byte) (value >> 8);
        }
        FileOutputStream out = new FileOutputStream(path);
        out.write(data);
        out.close();
        return path;
    }

    /** Runs the pad's silent head through its segments; each entry is a chunk's pts and first sample. */
    private static List<long[]> mix(AudioMixEncodePad pad) {
        final List<long[]> chunks = new ArrayList<>();
        // The first sample is rebuilt as a signed little-endian 16-bit short.
        pad.tail.addInput((samples, ptsUs) -> chunks.add(new long[] {ptsUs, (short) ((samples[0] & 0xff) | (samples[1] << 8))}));
        // fillNextChunk answers false once the head's duration is used up; the loop body is empty
        // on purpose.
        while (pad.head.fillNextChunk()) {
        }
        return chunks;
    }

    @Test
    public void aSegmentPlaysItsTrimmedRangeAfterItsOffsetAtItsVolume() throws Exception {
        String pcm = pcm();
        AudioMixEncodePad pad = new AudioMixEncodePad();
        pad.initHead(3_000_000L);
        // A file that does not exist gives no segment.
        assertNull(pad.addSegment(pcm + ".missing", 3_000_000L, 0));
        AudioFileLayer clip = pad.addSegment(pcm, 3_000_000L, 500_000L);
        clip.setRange(1_000_000L, 2_000_000L);
        clip.setVolume(0.5f);
        // A negative volume leaves the 0.5 set before it in place.
        clip.setVolume(-1f);   // ignored

        List<long[]> chunks = mix(pad);
        assertTrue(chunks.size() > 100);
        for (long[] chunk : chunks) {
            long sinceOffset = chunk[0] - 500_000L;
            // The 1–2 s range holds 2000, which is 1000 at volume 0.5; it plays from the 0.5 s
            // offset for 1 s, and every other chunk is silence.
            assertEquals("at " + chunk[0], sinceOffset > 0 && sinceOffset < 1_000_000L ? 1000 : 0, chunk[1]);
        }
    }

    @Test
    public void aLoopingSegmentRepeatsItsRangeCutAtTheEndOfTheFile() throws Exception {
        AudioMixEncodePad pad = new AudioMixEncodePad();
        pad.initHead(5_000_000L);
        AudioFileLayer clip = pad.addSegment(pcm(), 3_000_000L, 0);
        clip.setRange(1_000_000L, 10_000_000L);
        clip.setLooping(true);

        for (long[] chunk : mix(pad)) {
            // The range end of 10 s is cut at the 3 s file, so each loop covers 1–3 s, a 2 s
            // period: its first second reads 2000 and its second reads 3000.
            long inRange = chunk[0] % 2_000_000L;
            // a block running past the end of the file is a short read: the input passes on unmixed
            long expected = chunk[0] == 0 || inRange > 2_000_000L - 23_220L ? 0 : inRange < 1_000_000L ? 2000 : 3000;
            assertEquals("at " + chunk[0], expected, chunk[1]);
        }
    }
}
