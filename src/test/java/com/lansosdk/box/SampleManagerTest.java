/*
 * Checks SampleManager mixing a sub-audio into a silent main audio and saving the result as PCM.
 * The audio helper builds AAC files whose decoded 4096-byte blocks each hold a known byte, so
 * TestVideos.sampleAt can read back which block landed where and at what volume. mixIntoSilence
 * adds the main audio, the sub-audio and a SampleSave, then starts the manager and waits for the
 * end. The calls must come in that order: the last test shows a sub-audio refused without main
 * audio and a start or prepare refused without a result.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleManagerTest {

    private String dir;

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        dir = LanSoEditorBox.getTempFileDir();
    }

    /** An audio file whose decoded sample k holds the byte k throughout (4096 bytes each). */
    private String audio(String name, int samples) throws Exception {
        // 23,220 µs is about 1024 samples at 44.1 kHz, the step between AAC frames.
        long[] times = TestVideos.times(samples, 23220L);
        // The file itself is only 16 bytes; the 4096-byte decoded blocks come from the shadowed
        // decoder.
        return TestVideos.aac(TestVideos.file(dir + name, 16), 44100, samples * 23220L, times, 4096);
    }

    /** Mixes the sub-audio at vol, looping when loopTimeUs is above 0, into 1 s of silent main audio; the result's path. */
    private String mixIntoSilence(String sub, long loopTimeUs, float vol) throws Exception {
        SampleManager manager = new SampleManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addMainAudio(1.0f));
        assertTrue(manager.addSubAudio(sub, 0, loopTimeUs, vol));
        String out = dir + "result.pcm";
        manager.addResultSave(new SampleSave(out));

        assertTrue(manager.start());
        // Blocks until mixing has finished, so the output file is complete when it is read.
        manager.joinSampleEnd();
        return out;
    }

    @Test(timeout = 20000)
    public void subAudioIsMixedIntoSilentMainAudio() throws Exception {
        String out = mixIntoSilence(audio("sub.m4a", 20), 0, 0.5f);

        long length = new File(out).length();
        assertTrue(length > 0);
        // The output is made only of whole 4096-byte blocks.
        assertEquals(0, length % 4096);
        // The block at time 0 passes untouched; from the next block on, the sub's samples follow at half volume.
        assertEquals(0, TestVideos.sampleAt(out, 4096));
        // 0x0101 is 257, and 257 * 0.5 = 128.5, which rounds to 129.
        assertEquals(Math.round(0x0101 * 0.5f), TestVideos.sampleAt(out, 2 * 4096));
        // 0x0202 is 514, and half of it is 257, which is exact.
        assertEquals(0x0202 / 2, TestVideos.sampleAt(out, 3 * 4096));
    }

    @Test(timeout = 20000)
    public void aLoopingSubAudioStartsOverAfterItsLastBlock() throws Exception {
        // A loopTimeUs of 1, which is above 0, turns looping on.
        String out = mixIntoSilence(audio("loop.m4a", 4), 1, 1f);

        // blocks 1 to 4 hold the sub's four, then it starts over: its block 0, then its block 1
        assertEquals(0x0303, TestVideos.sampleAt(out, 4 * 4096));
        assertEquals(0, TestVideos.sampleAt(out, 5 * 4096));
        assertEquals(0x0101, TestVideos.sampleAt(out, 6 * 4096));
    }

    @Test(timeout = 20000)
    public void replacingTheMainAudioKeepsTheSubAudioMixedIn() throws Exception {
        SampleManager manager = new SampleManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addMainAudio(1.0f));
        assertTrue(manager.addSubAudio(audio("sub3.m4a", 4), 0, 0, 1f));
        // A second main audio replaces the first one, and the sub-audio added between the two
        // stays in the mix.
        assertTrue(manager.addMainAudio(1.0f));
        String out = dir + "replaced.pcm";
        manager.addResultSave(new SampleSave(out));

        assertTrue(manager.start());
        manager.joinSampleEnd();
        // Block 2 still holds the sub's block 1 at full volume.
        assertEquals(0x0101, TestVideos.sampleAt(out, 2 * 4096));
    }

    @Test
    public void subAudioNeedsMainAudioAndStartNeedsAResult() throws Exception {
        SampleManager manager = new SampleManager(RuntimeEnvironment.getApplication());
        // A sub-audio cannot be added before a main audio.
        assertFalse(manager.addSubAudio(audio("sub2.m4a", 4), 0, 0, 1f));
        assertFalse(manager.start());
        assertTrue(manager.addMainAudio(1.0f));
        // With a main audio but no result save, prepare is refused.
        assertFalse(manager.prepare());
    }
}
