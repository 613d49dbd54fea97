package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.lansosdk.stubs.ShadowTrackExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AudioInsertManagerTest {

    private static final int SECOND = 44100 * 4;
    private String dir;

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        dir = LanSoEditorBox.getTempFileDir();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }
                }));
    }

    private String mainPcm(int bytes, int sample) throws Exception {
        String path = dir + "main.pcm";
        byte[] d = new byte[bytes];
        for (int i = 0; i < bytes; i += 2) {
            d[i] = (byte) sample;
            d[i + 1] = (byte) (sample >> 8);
        }
        FileOutputStream out = new FileOutputStream(path);
        out.write(d);
        out.close();
        return path;
    }

    /** A 0.5 s audio file whose decoded 4096-byte sample k holds the byte k throughout. */
    private String subAudio() throws Exception {
        String path = dir + "sub.m4a";
        FileOutputStream out = new FileOutputStream(path);
        out.write(new byte[16]);
        out.close();
        MediaFormat a = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        a.setLong(MediaFormat.KEY_DURATION, 500000L);
        long[] times = new long[22];
        for (int i = 0; i < times.length; i++) {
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
    public void subAudioIsInsertedAtItsStartAndEncoded() throws Exception {
        AudioInsertManager manager = new AudioInsertManager(RuntimeEnvironment.getApplication());
        assertTrue(manager.addMainAudioPCM(mainPcm(3 * SECOND, 1000), 44100, 2, 3000, 1f, false));
        assertTrue(manager.addSubAudio(subAudio(), 1000, -1, 1f, 1f));

        String m4a = manager.start();

        // The pass-through encoder keeps the PCM, padded to whole 4096-byte frames.
        assertEquals((3 * SECOND + 4095) / 4096 * 4096, new File(m4a).length());
        assertEquals(1000, sampleAt(m4a, SECOND - 2));
        assertEquals(1000 + 2 * 0x0101, sampleAt(m4a, SECOND + 2 * 4096));
        assertEquals(1000, sampleAt(m4a, SECOND + SECOND / 2));
        manager.release();
    }

    @Test
    public void subAudioNeedsMainAudioAndMustStartWithinIt() throws Exception {
        AudioInsertManager manager = new AudioInsertManager(RuntimeEnvironment.getApplication());
        assertFalse(manager.addSubAudio(subAudio(), 0, -1, 1f, 1f));
        assertTrue(manager.addMainAudioPCM(mainPcm(SECOND, 0), 44100, 2, 1000, 1f, false));
        assertFalse(manager.addSubAudio(subAudio(), 1001, -1, 1f, 1f));
        assertNull(manager.start());
    }
}
