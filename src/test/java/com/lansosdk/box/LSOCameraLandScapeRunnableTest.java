package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.stubs.ShadowSurfaceCodec;
import com.lansosdk.stubs.ShadowTrackExtractor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The landscape camera (LSOCameraLandScapeRunnable): its own render loop, recorder hand-off and stop task. */
@RunWith(RobolectricTestRunner.class)
public class LSOCameraLandScapeRunnableTest {

    private LSOCameraLandScapeRunnable camera;

    @After
    public void tearDown() throws Exception {
        if (camera != null) {
            camera.release();
            for (int i = 0; i < 200 && camera.isRunning(); i++) {
                Thread.sleep(5);
            }
        }
    }

    private static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    @Test(timeout = 60000)
    public void recordsTwoSegmentsAndStopJoinsThemIntoOneMp4() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return size;
            }
        });
        final List<long[]> progress = new ArrayList<>();
        final String[] recorded = {null};
        camera = new LSOCameraLandScapeRunnable(context, 1280, 720);
        camera.setDisplaySurface(new SurfaceTexture(0), 1280, 720);
        camera.setOnRecordProgressListener((current, total) -> progress.add(new long[] {current, total}));
        camera.setOnRecordCompletedListener(path -> recorded[0] = path);
        assertTrue(camera.start());
        idleFor(800);

        camera.startRecord();
        idleFor(600);
        camera.pauseRecord();
        idleFor(300);
        camera.startRecord();
        idleFor(600);
        camera.pauseRecord();
        idleFor(300);

        List<LSORecordFile> files = camera.getRecordFiles();
        assertEquals(2, files.size());
        long sum = 0;
        int samples = 0;
        for (LSORecordFile f : files) {
            sum += f.durationUs;
            long[] times = new long[(int) (f.durationUs / 40_000L)];
            for (int i = 0; i < times.length; i++) {
                times[i] = i * 40_000L;
            }
            samples += times.length;
            MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
            video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024);
            ShadowTrackExtractor.addTrack(f.path, video, times, ShadowSurfaceCodec.FRAME_BYTES);
        }
        assertEquals(sum, camera.getRecordDurationUs());
        long[] last = progress.get(progress.size() - 1);
        assertEquals(sum, last[1]);

        camera.stopRecordAsync();
        while (recorded[0] == null) {
            idleFor(20);
        }
        assertEquals(samples * (long) ShadowSurfaceCodec.FRAME_BYTES, new File(recorded[0]).length());
    }
}
