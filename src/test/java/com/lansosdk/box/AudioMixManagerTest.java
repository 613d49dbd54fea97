package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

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
public class AudioMixManagerTest {

    private static final int SECOND = 44100 * 4; // bytes of one second of 16-bit stereo

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }
                }));
    }

    private static String pcm(String name, int bytes, int sample) throws Exception {
        String path = LanSoEditorBox.getTempFileDir() + name;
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

    private static int sampleAt(String path, long offset) throws Exception {
        RandomAccessFile f = new RandomAccessFile(path, "r");
        f.seek(offset);
        int s = (short) ((f.read() & 0xff) | (f.read() << 8));
        f.close();
        return s;
    }

    @Test(timeout = 20000)
    public void subAudioIsMixedIntoItsWindowOfTheMainAudio() throws Exception {
        String main = pcm("main.pcm", 4 * SECOND, 1000);
        AudioMixManager manager = new AudioMixManager(RuntimeEnvironment.getApplication());
        AudioClip mainClip = manager.pushMainAudioSprite(main, 44100, 2, 4000, true);
        assertTrue(mainClip != null);
        assertTrue(manager.pushSubAudioSprite(pcm("sub.pcm", SECOND, 500), 44100, 2, 1000, false, 1000) != null);

        String aac = manager.executeAudioMix();

        // The pass-through encoder and the muxer keep the PCM bytes, padded to whole 4096-byte frames.
        assertEquals((4 * SECOND + 4095) / 4096 * 4096, new File(aac).length());
        assertEquals(1000, sampleAt(aac, SECOND - 2));
        assertEquals(1500, sampleAt(aac, SECOND));
        assertEquals(1500, sampleAt(aac, 2 * SECOND - 2));
        assertEquals(1000, sampleAt(aac, 2 * SECOND));
        assertEquals(1000, sampleAt(main, SECOND)); // the main file was copied, not changed
        manager.release();
    }

    @Test
    public void subAudioWithoutMainAudioIsRefused() throws Exception {
        AudioMixManager manager = new AudioMixManager(RuntimeEnvironment.getApplication());
        assertNull(manager.pushSubAudioSprite(pcm("sub2.pcm", SECOND, 500), 44100, 2, 1000, false, 0));
        assertNull(manager.executeAudioMix());
    }
}
