/*
 * Tests the aex template engine under Robolectric. Each test writes the JSON template to a
 * temporary file, prepares it through LSOAexModule and waits for the callback posted to the main
 * looper. It then checks the parsed size and duration, image and text replacement, how the source
 * manager fits pictures, the parser's per-frame transforms, and the failure report for a missing
 * file. It also checks that the player refuses setup without the licence and that the segment
 * player pauses and resumes its audio. The player and composition export loops are driven by
 * reflection on their private fields and methods, with a pbuffer GL context made current on the
 * test thread.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.JsonReader;


import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.LSOAexText;
import com.lansosdk.aex.model.frame.AexFrameParam;
import com.lansosdk.aex.parser.AexCompositionParser;
import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.render.AexSourceManager;
import com.lansosdk.stubs.ShadowSurfaceCodec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The aex per-frame template engine: parse, prepare the module, replace its image and text, the player's licence check. */
@RunWith(RobolectricTestRunner.class)
public class AexTemplateTest {
    // 100x100 at 10 fps, frames 0..20: an image layer "pic" whose parent is a null layer at 10,40, moving 0,0 -> 60,0
    // and fading in over frames 0..10, and a text layer "title" shown over frames 5..15.
    static final String JSON = "{\"w\":100,\"h\":100,\"fr\":10,\"ip\":0,\"op\":20,\"assets\":["
            + "{\"id\":\"image_0\",\"w\":20,\"h\":20,\"u\":\"images/\",\"p\":\"img_0.png\"}],\"layers\":["
            + "{\"ind\":1,\"ty\":2,\"nm\":\"pic\",\"refId\":\"image_0\",\"parent\":2,\"ks\":{\"a\":{\"a\":0,\"k\":[0,0,0]},"
            + "\"p\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[0,0,0]},{\"t\":10,\"s\":[60,0,0]}]},"
            + "\"o\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[0]},{\"t\":10,\"s\":[100]}]}},\"ip\":0,\"op\":20,\"st\":0},"
            + "{\"ind\":2,\"ty\":3,\"nm\":\"holder\",\"ks\":{\"p\":{\"a\":0,\"k\":[10,40,0]}},\"ip\":0,\"op\":20,\"st\":0},"
            + "{\"ind\":3,\"ty\":5,\"nm\":\"title\",\"ks\":{\"p\":{\"a\":0,\"k\":[50,90,0]}},"
            + "\"t\":{\"d\":{\"k\":[{\"s\":{\"s\":12,\"f\":\"Arial\",\"t\":\"Hi\",\"j\":0,\"fc\":[1,1,1]},\"t\":0}]}},"
            + "\"ip\":5,\"op\":15,\"st\":0}]}";

    /**
     * A fresh folder per test, deleted afterwards, so names such as "t.json" or "music.m4a" can be
     * reused in each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The box is initialised before any module, player or composition is built in a test.
        LanSoEditorBox.init(context);
    }

    /**
     * Returns the absolute path, the form LSOAexModule takes; tmp.newFile throws if the name
     * already exists, so each name is used once per test.
     */
    private String write(String name, String json) throws Exception {
        File f = tmp.newFile(name);
        FileWriter w = new FileWriter(f);
        w.write(json);
        // Closing flushes the writer; without it the template file could still be empty or cut
        // short when it is parsed.
        w.close();
        return f.getAbsolutePath();
    }

    /** Prepares a module the way an app does and waits for the callback on the main looper. */
    private Object[] prepare(LSOAexModule module) throws Exception {
        // Index 0 holds the success flag and index 1 the info; index 0 stays null until the
        // callback runs, which is what the loop below waits on.
        final Object[] result = new Object[2];
        module.prepareAsync(context, new OnAexJsonPrepareListener() {
            @Override
            public void onPrepared(boolean isSuccess, Object info) {
                result[0] = isSuccess;
                result[1] = info;
            }
        });
        // At most 500 rounds of 10 ms, about 5 s, each idling the paused main looper so a callback
        // posted there can run; if none comes, null is returned and the caller's assertion fails
        // instead of hanging.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test(timeout = 20000)
    public void moduleIsPreparedAndItsImageAndTextAreReplaced() throws Exception {
        LSOAexModule module = new LSOAexModule(write("t.json", JSON));
        Object[] result = prepare(module);
        // Comparing with Boolean.TRUE makes a null result, meaning no callback, fail as an
        // assertion rather than as an unboxing exception.
        assertEquals(Boolean.TRUE, result[0]);
        assertEquals(100, module.getWidth());
        // 20 frames at 10 fps: 20 / 10 = 2 s = 2,000,000 us.
        assertEquals(2000000L, module.getDurationUs());

        LSOAexImage image = module.getAexImageList().get(0);
        assertEquals("image_0", image.imageId);
        File png = tmp.newFile("new.png");
        FileOutputStream out = new FileOutputStream(png);
        // A 40x40 picture against the asset's 20x20, so a replacement of another size is accepted.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        assertTrue(image.updatePathWithStartTime(png.getAbsolutePath(), 0));
        assertTrue(image.imageBody.hasSource());
        // A path with no file behind it is refused with false.
        assertFalse(image.updatePathWithStartTime(new File(tmp.getRoot(), "none.png").getAbsolutePath(), 0));

        LSOAexText text = module.getAexTextList().get(0);
        assertEquals("Hi", text.originalText);
        text.updateText("Hello");
        assertEquals("Hello", text.getUpdateText());
    }

    @Test(timeout = 20000)
    public void eachPictureSetAsTheSourceIsDecodedAndFittedIntoTheCompositionAroundItsCentre() throws Exception {
        String wide = TestVideos.png(tmp.newFile("wide.png"), 200, 100);
        String tall = TestVideos.png(tmp.newFile("tall.png"), 100, 200);
        AexSourceManager sources = AexSourceManager.getInstance();
        sources.setCompSize(720, 1280);
        // Alternating wide and tall sources ten times checks that each new source is decoded
        // again, not sized as the one before.
        for (int i = 0; i < 10; i++) {
            boolean isWide = i % 2 == 0;
            sources.setSource(isWide ? wide : tall, null, 0, 0);
            assertTrue(sources.decodeFrame(percent -> true));
            // Decoded at 192x96 or 96x192 (sizes a multiple of 32), then filled into 720x1280.
            assertEquals(isWide ? 2560 : 720, sources.getOutWidth());
            // Filling 720x1280 from 192x96 scales by 1280 / 96 = 13.33, giving 2560x1280; from
            // 96x192 it scales by 720 / 96 = 7.5, giving 720x1440.
            assertEquals(isWide ? 1280 : 1440, sources.getOutHeight());
            // The centre is half the composition size, 720 / 2 = 360 and 1280 / 2 = 640, whichever
            // picture is set.
            assertEquals(360, sources.getCenterX());
            assertEquals(640, sources.getCenterY());
        }
        // The manager is a shared instance, so it is released here.
        sources.release();
    }

    @Test
    public void parserGivesLayersTheirTimeRangesAndPerFrameTransforms() throws Exception {
        // Parses straight from a JsonReader, with no module, file or looper involved.
        AexComposition c = AexCompositionParser.parse(new JsonReader(new StringReader(JSON)));
        assertEquals(100, c.getWidth());
        assertEquals(20, c.getFrameCount());
        assertEquals(2000000L, c.getDurationUs());
        // Drawing order, bottom first: the text, then the image.
        assertEquals(2, c.getImageBodies().size());
        AexImageBody text = c.getImageBodies().get(0);
        AexImageBody pic = c.getImageBodies().get(1);
        // The text layer's ip 5 and op 15 become its in and out frames.
        assertEquals(5, text.inFrame);
        assertEquals(15, text.outFrame);
        assertEquals(0, pic.inFrame);
        assertEquals(20, pic.outFrame);
        // One asset gives one image, with the width 20 taken from the asset's "w".
        assertEquals(1, c.getImages().size());
        assertEquals(20, c.getImages().get(0).width);
        assertEquals(1, c.getTexts().size());
        // Start 5 / 10 fps = 0.5 s; duration (15 - 5) / 10 = 1.0 s.
        assertEquals(0.5f, c.getTexts().get(0).startTimeS, 1e-3);
        assertEquals(1.0f, c.getTexts().get(0).durationS, 1e-3);

        // Frame 5: pic at 30,0 plus its parent's 10,40, so its centre is at 50,50 of 100x100, half faded in.
        AexFrameParam p = pic.getFrameParam(5);
        assertNotNull(p);
        // Position and opacity come back as fractions: 50 / 100 = 0.5 on each axis, and 50 / 100 =
        // 0.5 opacity.
        assertEquals(0.5f, p.positionX, 1e-3);
        assertEquals(0.5f, p.positionY, 1e-3);
        assertEquals(0.5f, p.opacity, 1e-3);
    }

    @Test(timeout = 20000)
    public void aMissingTemplateIsReportedAsNotPrepared() throws Exception {
        // The prepare callback still answers when there is no file, with false and a non-null
        // info.
        Object[] result = prepare(new LSOAexModule(new File(tmp.getRoot(), "none.json").getAbsolutePath()));
        assertEquals(Boolean.FALSE, result[0]);
        assertNotNull(result[1]);
    }

    @Test(timeout = 20000)
    public void thePlayerRefusesToSetUpWithoutTheAexLicence() throws Exception {
        LSOAexModule module = new LSOAexModule(write("t.json", JSON));
        assertEquals(Boolean.TRUE, prepare(module)[0]);
        LSOAexPlayerRender player = new LSOAexPlayerRender(context);
        player.setSurface(new SurfaceTexture(0), 100, 100);
        player.addAeModule(module);
        // The licence check is off here, so setup() must return false.
        assertFalse(TimeUtil.isAexEnabled());
        assertFalse(player.setup());
        // Release is called after a refused setup as an app would, and must not throw.
        player.release();
    }
    @Test(timeout = 20000)
    public void theSegmentPlayerPausesItsAudioWhenPausedAndPlaysItAgainOnResume() throws Exception {
        File m4a = tmp.newFile("music.m4a");
        TestVideos.aac(m4a.getPath(), 44100, 2_000_000L, TestVideos.times(20, 100_000L), 1024);
        MediaSource audio = new MediaSource(m4a.getPath());
        assertTrue(audio.prepare());
        LSOAexSegmentPlayerRender player = new LSOAexSegmentPlayerRender(context);
        player.addAudioPlayer = new AudioClip2(audio, 1.0f, 0, 2_000_000L);
        // Reads AudioClip2's private "player" field to see the sound's playing state directly.
        Field sound = AudioClip2.class.getDeclaredField("player");
        sound.setAccessible(true);
        AudioSamplePlayer samples = (AudioSamplePlayer) sound.get(player.addAudioPlayer);
        // Playing first gives pause() a running sound to stop; otherwise the isPlaying false check
        // below would pass without any pause.
        player.addAudioPlayer.play();

        player.pause();
        assertFalse(samples.isPlaying());
        player.resume();
        assertTrue(samples.isPlaying());
        player.release();
    }

    @Test(timeout = 20000)
    public void behindTheLicenceCheckThePlayerPreparesOneLayerPerBodyAndExportsEveryFrame() throws Exception {
        LSOAexModule module = new LSOAexModule(write("t.json", JSON));
        assertEquals(Boolean.TRUE, prepare(module)[0]);
        LSOAexPlayerRender player = new LSOAexPlayerRender(context);
        player.setSurface(new SurfaceTexture(0), 100, 100);
        player.addAeModule(module);
        final boolean[] prepared = new boolean[1];
        player.setPrepareListener(new OnPrepareListener() {
            @Override
            public void onPercent(int percent) {
            }

            @Override
            public void onSuccess(boolean success) {
                prepared[0] = success;
            }
        });
        // What run() does once TimeUtil.isAexEnabled() passes: a GL context, then the layers.
        EglCore egl = new EglCore(1);
        egl.createPbuffer(100, 100);
        egl.makeCurrent();
        // prepareLayers takes its GL context from this private field, so the current pbuffer
        // context is put there as run() would.
        Field core = LSOAexPlayerRender.class.getDeclaredField("eglCore");
        core.setAccessible(true);
        core.set(player, egl);
        Method prepareLayers = LSOAexPlayerRender.class.getDeclaredMethod("prepareLayers");
        prepareLayers.setAccessible(true);
        prepareLayers.invoke(player);
        // The prepare listener's answer is posted to the main looper; idling it lets prepared[0]
        // be set before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Field layers = LSOAexPlayerRender.class.getDeclaredField("layers");
        layers.setAccessible(true);
        // One layer per image body: the text and the picture.
        assertEquals(2, ((List<?>) layers.get(player)).size());
        assertTrue(prepared[0]);
        assertEquals(2000000L, player.getDurationUs());

        // Then the export loop that startExport() hands to the same thread.
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192);
        final List<Long> progress = new ArrayList<>();
        final String[] done = new String[1];
        player.setOnLanSongSDKExportProgressListener((ptsUs, percent) -> progress.add(ptsUs));
        player.setOnLanSongSDKExportCompletedListener(path -> done[0] = path);
        // The loop is invoked directly rather than through startExport(), so the exporting flag is
        // set by hand.
        Field exporting = LSOAexPlayerRender.class.getDeclaredField("exporting");
        exporting.setAccessible(true);
        ((AtomicBoolean) exporting.get(player)).set(true);
        Method export = LSOAexPlayerRender.class.getDeclaredMethod("runExportLoop");
        export.setAccessible(true);
        // Runs on the test thread and returns when the export ends.
        export.invoke(player);
        shadowOf(Looper.getMainLooper()).idle();
        // 2 s at 25 fps: frames at 0, 40 ms, ... 2 s.
        assertEquals(51, progress.size());
        // 2,000,000 / 40,000 = 50 steps plus the frame at 0 gives 51, the last at 50 * 40,000 =
        // 2,000,000 us.
        assertEquals(2000000L, (long) progress.get(50));
        assertNotNull(done[0]);
        // Each frame drawn to the encoder's surface is muxed as one sample.
        assertEquals(51L * ShadowSurfaceCodec.FRAME_BYTES, new File(done[0]).length());
    }

    @Test(timeout = 60000)
    public void theCompositionLetsItsAudioLayerPlayAgainAfterAnExport() throws Exception {
        File m4a = tmp.newFile("music.m4a");
        TestVideos.aac(m4a.getPath(), 44100, 2_000_000L, TestVideos.times(20, 100_000L), 1024);
        LSOAexCompositionRunnable composition = new LSOAexCompositionRunnable(context);
        // The pad size matches the 100x100 pbuffer made below.
        composition.updateDrawPadSize(100, 100);
        LSOAudioLayer audio = composition.addAudioLayer(m4a.getPath());
        assertNotNull(audio);
        // What the render thread does before an export: a GL context, the queued audio layer added.
        EglCore egl = new EglCore(1);
        egl.createPbuffer(100, 100);
        egl.makeCurrent();
        set(composition, "eglCore", egl);
        set(composition, "durationUs", 200_000L);
        LayerScheduler audioLayers = (LayerScheduler) get(composition, "audioLayers");
        // Adds the queued audio layer as the render thread would before an export; without it the
        // layer would take no part in the loop.
        audioLayers.applyPending();

        // The export loop that startExport() hands to the render thread.
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 8192);
        ((AtomicBoolean) get(composition, "exporting")).set(true);
        Method export = LSOAexCompositionRunnable.class.getDeclaredMethod("renderExportLoop");
        export.setAccessible(true);
        export.invoke(composition);
        shadowOf(Looper.getMainLooper()).idle();
        // the layer is suspended only while the export runs, so a later preview plays it again
        assertFalse((Boolean) get(audio, "suspended"));
        // No render thread runs here to free the layers and the context, so the test releases them
        // itself.
        audioLayers.releaseAll();
        egl.release();
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, and throws
     * NoSuchFieldException when the name is not declared there.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Same lookup rule as get(); the value must fit the field's type or set() throws.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
