package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.lansosdk.LanSongAe.AeCanvasEngineTest;
import com.lansosdk.LanSongAe.LSOAeDrawable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import com.lansosdk.stubs.ShadowSampleMuxer;
import com.lansosdk.stubs.ShadowSurfaceCodec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The animation-JSON template's jobs on AeCanvasEngineTest's template: the composition export, the text export, the
 * AE pad's export and its preview.
 */
@RunWith(RobolectricTestRunner.class)
public class AeTemplateJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LanSoEditorBox.init(context);
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[]{
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        // An encoder that takes YUV frames in byte buffers, found by name through the codec list.
        TestVideos.passThroughEncoder("test.avc.encoder", 1 << 16);
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192);
    }

    private String json() throws Exception {
        return AeCanvasEngineTest.writeJson(tmp.getRoot(), AeCanvasEngineTest.JSON);
    }

    @Test(timeout = 30000)
    public void theTemplateIsExportedToAnMp4WithProgressOverItsDuration() throws Exception {
        AECompositionRunnable job = new AECompositionRunnable(context);
        assertNotNull(job.addAeLayer(new LSOAeDrawable(json())));
        final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
        final String[] done = new String[1];
        job.setOnLanSongSDKExportProgressListener((ptsUs, percent) -> progress.add(ptsUs));
        job.setOnLanSongSDKCompletedListener(path -> done[0] = path);

        int before = ShadowSampleMuxer.samples().size();
        assertTrue(job.startExport());
        assertTrue(TestVideos.idleUntil(() -> done[0] != null, 20000));
        // 20 frames at 10 fps, each read back from the engine's slices and queued to the encoder at its time;
        // the 100x100 template is encoded at 96x96, 1.5 bytes a pixel.
        assertEquals(20, progress.size());
        assertEquals(1900000L, (long) progress.get(19));
        List<long[]> samples = ShadowSampleMuxer.samples();
        assertEquals(before + 20, samples.size());
        assertEquals(1900000L, samples.get(before + 19)[1]);
        // The silent template audio cannot be merged here, so the video is delivered as it is.
        assertEquals(20L * 96 * 96 * 3 / 2, new File(done[0]).length());
    }

    @Test(timeout = 30000)
    public void theCompositionGivesAThumbnailAtEachTimeAskedUpToItsLastFrame() throws Exception {
        AssetCompositionRender engine = new AssetCompositionRender();
        assertNotNull(engine.addJsonLayer(new LSOAeDrawable(json())));
        assertTrue(engine.prepareLayers());
        engine.start();
        final List<Bitmap> thumbnails = Collections.synchronizedList(new ArrayList<Bitmap>());
        final Boolean[] success = new Boolean[1];
        engine.getThumbnails(20, new OnLanSongSDKThumbnailBitmapListener() {
            @Override
            public void onThumbnailBitmap(Bitmap bitmap) {
                thumbnails.add(bitmap);
            }

            @Override
            public void onCompleted(boolean ok) {
                success[0] = ok;
            }
        });
        assertTrue(TestVideos.idleUntil(() -> success[0] != null, 20000));
        // One every 100 ms of the 2 s template, the last at 1.9 s, its last frame.
        assertTrue(success[0]);
        assertEquals(20, thumbnails.size());
        engine.stop();
    }

    @Test(timeout = 30000)
    public void aTemplateWhoseImageIsReplacedByAVideoIsExported() throws Exception {
        // A 2 s video of 16x16 NV12 frames at 10 fps plays in the 20x20 image; its frames are cached in a file.
        String mp4 = TestVideos.video(tmp.getRoot(), "v.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16, 20, 10, 384);
        LSOAeDrawable drawable = new LSOAeDrawable(json());
        assertTrue(drawable.updateVideoBitmap("image_0", mp4));
        AECompositionRunnable job = new AECompositionRunnable(context);
        assertNotNull(job.addAeLayer(drawable));
        final String[] done = new String[1];
        job.setOnLanSongSDKCompletedListener(path -> done[0] = path);

        int before = ShadowSampleMuxer.samples().size();
        assertTrue(job.startExport());
        assertTrue(TestVideos.idleUntil(() -> done[0] != null, 20000));
        assertEquals(before + 20, ShadowSampleMuxer.samples().size());
    }

    @Test(timeout = 30000)
    public void theAnimatedTextIsExportedFrameByFrame() throws Exception {
        // An .m4a is merged as it is after the frames are encoded, from the video file read back.
        File m4a = tmp.newFile("music.m4a");
        TestVideos.aac(m4a.getPath(), 44100, 2_000_000L, TestVideos.times(20, 100_000L), 1024);
        ShadowSampleMuxer.setReadBack(true);
        LSOAeTextRunnable job = new LSOAeTextRunnable(context);
        job.setSurface(new Surface(new SurfaceTexture(0)));
        job.setDrawable(new LSOAeDrawable(json()), null);
        job.addAudioPath(m4a.getPath());
        final TreeSet<Long> progress = new TreeSet<>();
        final boolean[] done = new boolean[1];
        job.setDrawPadProgressListener((pad, us) -> progress.add(us));
        job.setDrawPadCompletedListener(pad -> done[0] = true);
        File out = new File(tmp.getRoot(), "text.mp4");

        int before = ShadowSampleMuxer.samples().size();
        job.startExport(out.getPath());
        assertTrue(TestVideos.idleUntil(() -> done[0], 20000));
        // Every frame of the 2 s template at 10 fps is reported and encoded at its time, then the output holds
        // those frames and the .m4a's samples.
        assertEquals(20, progress.size());
        assertEquals(1900000L, (long) progress.last());
        List<long[]> samples = ShadowSampleMuxer.samples().subList(before, before + 20);
        assertEquals(1900000L, samples.get(19)[1]);
        long frameBytes = 0;
        for (long[] sample : samples) {
            frameBytes += sample[2];
        }
        long[] bytes = TestVideos.trackBytes(out.getPath());
        assertEquals(frameBytes, bytes[0]);
        assertEquals(20 * 1024, bytes[1]);
    }

    @Test(timeout = 30000)
    public void theAnimatedTextWithoutAudioIsWrittenToTheTarget() throws Exception {
        LSOAeTextRunnable job = new LSOAeTextRunnable(context);
        job.setSurface(new Surface(new SurfaceTexture(0)));
        job.setDrawable(new LSOAeDrawable(json()), null);
        final boolean[] done = new boolean[1];
        job.setDrawPadCompletedListener(pad -> done[0] = true);
        File out = new File(tmp.getRoot(), "text.mp4");

        int before = ShadowSampleMuxer.samples().size();
        job.startExport(out.getPath());
        assertTrue(TestVideos.idleUntil(() -> done[0], 20000));
        // With no audio to merge, the encoder writes the target itself: all 20 frames.
        assertEquals(before + 20, ShadowSampleMuxer.samples().size());
        assertEquals(20L * ShadowSurfaceCodec.FRAME_BYTES, out.length());
    }

    @Test(timeout = 30000)
    public void theAePadDrawsTheTemplateWithItsPicturesIntoAnMp4() throws Exception {
        // The pictures fill the template's images in turn (it has one), and the template is added to a
        // DrawPadAERunnable once.
        File out = new File(tmp.getRoot(), "ae.mp4");
        LSOAeExecuteRender render = new LSOAeExecuteRender(context, out.getPath());
        render.addImagePath(TestVideos.png(tmp.newFile("a.png"), 20, 20));
        render.addImagePath(TestVideos.png(tmp.newFile("b.png"), 20, 20));
        final boolean[] added = new boolean[1];
        final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
        final boolean[] done = new boolean[1];
        render.setOnResultListener(success -> added[0] = success);
        render.setOnProgressListener((us, percent) -> progress.add(us));
        render.setOnCompletedListener(pad -> done[0] = true);
        render.setDrawables(new LSOAeDrawable[]{new LSOAeDrawable(json())});
        assertTrue(added[0]);

        int before = ShadowSampleMuxer.samples().size();
        // start() waits for the pad's thread, for ever if it never starts
        final boolean[] started = new boolean[1];
        Thread starter = new Thread(() -> started[0] = render.start());
        starter.start();
        starter.join(10000);
        assertTrue(started[0]);
        assertTrue(TestVideos.idleUntil(() -> done[0], 20000));
        // the pad takes the template's size; its 20 frames at 10 fps are encoded, each reported after the first
        assertEquals(19, progress.size());
        assertEquals(1900000L, (long) progress.get(18));
        List<long[]> samples = ShadowSampleMuxer.samples();
        assertEquals(before + 20, samples.size());
        assertEquals(1900000L, samples.get(before + 19)[1]);
        assertEquals(20L * ShadowSurfaceCodec.FRAME_BYTES, out.length());
    }

    /** startDrawPad waits for the pad's thread, for ever if it is not woken: null when it has not answered. */
    private static Boolean startDrawPad(DrawPad pad) throws InterruptedException {
        final Boolean[] started = new Boolean[1];
        Thread starter = new Thread(() -> started[0] = pad.startDrawPad());
        starter.setDaemon(true);
        starter.start();
        starter.join(10000);
        return started[0];
    }

    @Test
    public void anAePadWithNoLayerDoesNotStart() throws Exception {
        DrawPadAERunnable pad = new DrawPadAERunnable(context, new File(tmp.getRoot(), "empty.mp4").getPath());
        assertEquals(Boolean.FALSE, startDrawPad(pad));
    }

    @Test
    public void theAnimatedTextDoesNotStartWithoutASurfaceOrWithAnAudioFileThatIsNotAudio() throws Exception {
        LSOAeTextRunnable job = new LSOAeTextRunnable(context);
        job.setDrawable(new LSOAeDrawable(json()), null);
        assertEquals(Boolean.FALSE, startDrawPad(job));

        job = new LSOAeTextRunnable(context);
        job.setSurface(new Surface(new SurfaceTexture(0)));
        job.setDrawable(new LSOAeDrawable(json()), null);
        job.addAudioPath(TestVideos.text(tmp.newFile("notes.m4a"), "not audio"));
        final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
        job.setDrawPadErrorListener((pad, what) -> errors.add(what));
        assertEquals(Boolean.FALSE, startDrawPad(job));
        assertEquals(Collections.singletonList(-101), errors);
    }

    @Test(timeout = 30000)
    public void thePreviewDrawsATemplateFrameEach100MsItsSilentTrackPlays() throws Exception {
        DrawPadAePreviewRunnable preview = new DrawPadAePreviewRunnable(context);
        preview.setSurface(new Surface(new SurfaceTexture(0)));
        assertNotNull(preview.addAeLayer(new LSOAeDrawable(json())));
        assertNotNull(preview.addBitmapLayer(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        final List<Long> progress = Collections.synchronizedList(new ArrayList<Long>());
        final boolean[] done = new boolean[1];
        preview.setDrawPadProgressListener((pad, us) -> progress.add(us));
        preview.setDrawPadCompletedListener(pad -> done[0] = true);

        assertTrue(preview.startDrawPad());
        // the player's clock runs at half the real pace, so the GL thread keeps up with every frame
        for (int ms = 0; ms < 3000 && !done[0]; ms += 10) {
            TestVideos.idleFor(10);
            TestVideos.sleep(10);
        }
        assertTrue(TestVideos.idleUntil(() -> done[0], 10000));
        // frames from 0 on, at the player's position, until the template's last frame ends the preview
        assertEquals(0L, (long) progress.get(0));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1) && progress.get(i) % 100000 == 0);
        }
        assertTrue(progress.toString(), progress.get(progress.size() - 1) >= 1800000);
    }

    /** The .wav files that this process holds open, read from /proc/self/fd. */
    private static Set<String> openWavFiles() {
        Set<String> paths = new HashSet<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // a deleted file that is still open reads "path (deleted)"
                String path = Files.readSymbolicLink(fd.toPath()).toString().replace(" (deleted)", "");
                if (path.contains(".wav")) {
                    paths.add(path);
                }
            } catch (IOException e) {
                // closed while the folder was read
            }
        }
        return paths;
    }

    @Test
    public void anAudioPadReleasedWithoutStartingClosesItsWavFile() throws Exception {
        File m4a = tmp.newFile("pad.m4a");
        TestVideos.aac(m4a.getPath(), 44100, 2_000_000L, TestVideos.times(20, 100_000L), 1024);
        Set<String> before = openWavFiles();
        AudioPad pad = new AudioPad();
        assertNotNull(pad.addFileLayer(m4a.getPath()));
        Set<String> opened = openWavFiles();
        opened.removeAll(before);
        assertEquals(1, opened.size());

        // a job that keeps the template audio releases its pad without starting it
        pad.release();
        opened.retainAll(openWavFiles());
        assertTrue(opened.toString(), opened.isEmpty());
    }
}
