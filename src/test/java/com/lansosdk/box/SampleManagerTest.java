package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.lansosdk.stubs.ShadowLayerShader;
import com.lansosdk.stubs.ShadowTrackExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLayerShader.class)
public class SampleManagerTest {

    private String dir;

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        dir = LanSoEditorBox.getTempFileDir();
    }

    /** An audio file whose decoded sample k holds the byte k throughout (4096 bytes each). */
    private String audio(String name, int samples) throws Exception {
        String path = dir + name;
        FileOutputStream out = new FileOutputStream(path);
        out.write(new byte[16]);
        out.close();
        MediaFormat a = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        a.setLong(MediaFormat.KEY_DURATION, samples * 23220L);
        long[] times = new long[samples];
        for (int i = 0; i < samples; i++) {
            times[i] = i * 23220L;
        }
        ShadowTrackExtractor.addTrack(path, a, times, 4096);
        return path;
    }

    private static int sampleAt(String path, long offset) throws Exception {
        RandomAccessFile f = new RandomAccessFile(path, "r");
        f.seek(offset);
        int s = (short) ((f.read() & 0xff) | (f.read() << 8));
        f.close();
        return s;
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
        assertEquals(0, sampleAt(out, 4096));
        assertEquals(Math.round(0x0101 * 0.5f), sampleAt(out, 2 * 4096));
        assertEquals(0x0202 / 2, sampleAt(out, 3 * 4096));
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
