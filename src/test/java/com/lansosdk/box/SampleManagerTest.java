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
        long[] times = TestVideos.times(samples, 23220L);
        return TestVideos.aac(TestVideos.file(dir + name, 16), 44100, samples * 23220L, times, 4096);
    }

    @Test(timeout = 20000)
    public void subAudioIsMixedIntoSilentMainAudio() throws Exception {
        SampleManager manager = new SampleManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addMainAudio(1.0f));
        assertTrue(manager.addSubAudio(audio("sub.m4a", 20), 0, 0, 0.5f));
        String out = dir + "result.pcm";
        manager.addResultSave(new SampleSave(out));

        assertTrue(manager.start());
        manager.joinSampleEnd();

        long length = new File(out).length();
        assertTrue(length > 0);
        assertEquals(0, length % 4096);
        // The block at time 0 passes untouched; from the next block on, the sub's samples follow at half volume.
        assertEquals(0, TestVideos.sampleAt(out, 4096));
        assertEquals(Math.round(0x0101 * 0.5f), TestVideos.sampleAt(out, 2 * 4096));
        assertEquals(0x0202 / 2, TestVideos.sampleAt(out, 3 * 4096));
    }

    @Test
    public void subAudioNeedsMainAudioAndStartNeedsAResult() throws Exception {
        SampleManager manager = new SampleManager(RuntimeEnvironment.getApplication());
        assertFalse(manager.addSubAudio(audio("sub2.m4a", 4), 0, 0, 1f));
        assertFalse(manager.start());
        assertTrue(manager.addMainAudio(1.0f));
        assertFalse(manager.prepare());
    }
}
