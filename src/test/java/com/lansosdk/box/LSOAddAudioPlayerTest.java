/*
 * Robolectric tests of LSOAddAudioPlayer: preview with an added audio and an export that mixes the
 * two sounds, a resume after a resize while paused, an audio keeping its cut range, and a path
 * with no video. Media files are 16 bytes on disk, with their tracks registered in
 * ShadowTrackExtractor under the same path. The MediaPlayer shadow reports 2 s for every source,
 * and the muxer shadow reads back what it wrote, so the exported MP4 can be opened with
 * MediaExtractor. Tests advance the main looper by hand through idle(), and for playback they call
 * the TextureView's listener themselves.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.lansosdk.stubs.ShadowSampleMuxer;
import com.lansosdk.stubs.ShadowTrackExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LSOAddAudioPlayerTest {

    /**
     * Prefix for the test media paths; names are appended to it directly.
     */
    private String dir;

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        dir = LanSoEditorBox.getTempFileDir();
        TestVideos.passThroughEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 4096);
        // the players of the video and the added audio know every file as 2 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the export reads back the mixed audio it wrote, to put it into the MP4
        ShadowSampleMuxer.setReadBack(true);
    }

    /** A 2 s file: a 480x480 video track at 25 fps and an AAC track, when asked, in 4096-byte samples. */
    private String media(String name, boolean video) throws Exception {
        String path = dir + name;
        FileOutputStream out = new FileOutputStream(path);
        // Only makes the file exist on disk; what a reader sees in it comes from the tracks
        // registered below.
        out.write(new byte[16]);
        out.close();
        if (video) {
            MediaFormat v = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 480, 480);
            v.setLong(MediaFormat.KEY_DURATION, 2000000L);
            v.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            // 50 video frames 40 ms apart, from 0 to 1.96 s, each registered at 100 bytes, which
            // the export check sums to 5000.
            long[] frames = new long[50];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = i * 40000L;
            }
            ShadowTrackExtractor.addTrack(path, v, frames, 100);
        }
        MediaFormat a = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        a.setLong(MediaFormat.KEY_DURATION, 2000000L);
        // 86 audio samples 23 220 µs apart; the last sits at 85 * 23 220 = 1 973 700 µs, just
        // under the 2 s duration.
        long[] times = new long[86];
        for (int i = 0; i < times.length; i++) {
            times[i] = i * 23220L;
        }
        ShadowTrackExtractor.addTrack(path, a, times, 4096);
        return path;
    }

    /**
     * Advances the main looper in 10 ms steps and also sleeps, so background threads get real time
     * while main-thread posts run; ms is rounded up to a multiple of 10, e.g. 15 gives two steps.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test(timeout = 60000)
    public void playsTheVideoWithAnAddedAudioAndExportsTheMix() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LSOAddAudioPlayer player = new LSOAddAudioPlayer(activity);
        activity.setContentView(player, new ViewGroup.LayoutParams(480, 480));
        final boolean[] created = {false};
        // created is checked only after the surface has been handed over below and the looper has
        // idled.
        player.onCreateAsync(media("video.mp4", true), () -> created[0] = true);
        // the view's texture comes up, as at its first draw on a device, and passes on each frame
        final TextureView view = (TextureView) player.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        // Forwards each new frame of the texture to onSurfaceTextureUpdated, as the view's own
        // texture would on a device.
        texture.setOnFrameAvailableListener(t -> view.getSurfaceTextureListener().onSurfaceTextureUpdated(t));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 480);
        idle(100);
        assertTrue(created[0]);
        // Matches both the track's KEY_DURATION of 2 000 000 µs and the 2000 ms that the player
        // shadow reports.
        assertEquals(2000000L, player.getDurationUs());

        final List<long[]> progress = new ArrayList<>();
        player.setOnPlayProgressListener((us, percent) -> progress.add(new long[] {us, percent}));
        final LSOAudio[] added = {null};
        // The callback stores the audio only on success, so a failed add leaves added[0] null and
        // the loop runs until the test's timeout.
        player.addAudio(media("music.m4a", false), (audio, success) -> added[0] = success ? audio : null);
        while (added[0] == null) {
            idle(10);
        }
        assertTrue(player.start());
        idle(400);
        assertTrue(player.isPlaying());
        // each frame shown reports the player's position, and its share of the 2 s
        assertTrue(progress.size() >= 5);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i)[0] > progress.get(i - 1)[0]);
            // The percent is the truncated integer share of 2 s, e.g. 1 000 000 µs gives 100 * 1
            // 000 000 / 2 000 000 = 50.
            assertEquals(100 * progress.get(i)[0] / 2000000L, progress.get(i)[1]);
        }

        final String[] exported = {null};
        final List<Integer> exportPercent = new ArrayList<>();
        player.setOnLanSongSDKExportProgressListener((us, percent) -> exportPercent.add(percent));
        player.setOnLanSongSDKExportCompletedListener(path -> exported[0] = path);
        // the video's sound at half volume, the added audio at a quarter
        player.setVolume(0.5f);
        added[0].setVolume(0.25f);
        player.startExport();
        while (exported[0] == null) {
            idle(10);
        }
        assertFalse(player.isPlaying());
        // the export ticks its progress, then gives an MP4 with the video's frames and the 2 s of mixed sound
        assertEquals(Integer.valueOf(1), exportPercent.get(0));
        MediaExtractor mp4 = new MediaExtractor();
        mp4.setDataSource(exported[0]);
        assertEquals(2, mp4.getTrackCount());
        long videoBytes = 0;
        long audioBytes = 0;
        long lastAudioUs = 0;
        // Both tracks are selected, so readSampleData interleaves them, and getSampleTrackIndex
        // tells which track each sample belongs to.
        for (int t = 0; t < 2; t++) {
            mp4.selectTrack(t);
        }
        // 64 KiB is enough for every sample here: video samples are 100 bytes and audio samples
        // 4096.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
        int size;
        while ((size = mp4.readSampleData(buffer, 0)) >= 0) {
            if (mp4.getTrackFormat(mp4.getSampleTrackIndex()).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                videoBytes += size;
            } else {
                // block k of each input's 86 holds the byte k throughout; the mix holds their scaled sum
                long k = audioBytes / 4096;
                // Each 16-bit little-endian value of block k is k * 0x0101, scaled by 0.5 + 0.25;
                // for k = 2 that is 514 * 0.75 = 385.5, within the tolerance of 1, and past the 86
                // input blocks the expected value is 0.
                assertEquals(k < 86 ? k * 0x0101 * 0.75f : 0, buffer.order(ByteOrder.LITTLE_ENDIAN).getShort(0), 1);
                audioBytes += size;
                lastAudioUs = mp4.getSampleTime();
            }
            mp4.advance();
        }
        mp4.release();
        // 50 frames of 100 bytes each.
        assertEquals(50 * 100, videoBytes);
        // At least 2 s of 44.1 kHz stereo 16-bit samples: 2 * 44100 * 4 = 352 800 bytes.
        assertTrue(audioBytes >= 2 * 44100 * 4);
        // The last audio sample lands within 50 ms of 2 s.
        assertEquals(2000000L, lastAudioUs, 50000);
        // The file is expected to hold exactly the sample bytes of both tracks and nothing else.
        assertEquals(videoBytes + audioBytes, new File(exported[0]).length());
    }

    @Test(timeout = 20000)
    public void aResumeIsAnsweredWhenTheViewWasResizedWhilePaused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LSOAddAudioPlayer player = new LSOAddAudioPlayer(activity);
        activity.setContentView(player, new ViewGroup.LayoutParams(480, 480));
        final boolean[] created = {false};
        player.onCreateAsync(media("resized.mp4", true), () -> created[0] = true);
        final TextureView view = (TextureView) player.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 480);
        idle(100);
        assertTrue(created[0]);
        assertTrue(player.start());

        player.onPause();
        // the view turns while paused; on resume it is laid out again, to within the tolerance of the video's ratio
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 800, 480);
        final int[] resumed = {0};
        player.onResumeAsync(() -> resumed[0]++);
        // No idling runs between this call and the assertion, so the resume listener must fire
        // from this size change itself, exactly once.
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 480, 484);
        assertEquals(1, resumed[0]);
    }

    @Test(timeout = 20000)
    public void anAudioAddedWithACutKeepsItsCut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LSOAddAudioPlayer player = new LSOAddAudioPlayer(activity);
        activity.setContentView(player);
        final LSOAudio[] added = {null};
        // Cut from 0.5 s to 1.5 s; this listener stores the audio whatever success says.
        player.addAudio(media("cut.m4a", false), 500000L, 1500000L, (audio, success) -> added[0] = audio);
        while (added[0] == null) {
            idle(10);
        }
        assertEquals(500000L, added[0].getCutStartUs());
        assertEquals(1500000L, added[0].getCutEndUs());
    }

    @Test
    public void aPathWithoutVideoAnswersCreateAtOnceAndCannotPlay() {
        LSOAddAudioPlayer player = new LSOAddAudioPlayer(RuntimeEnvironment.getApplication());
        final boolean[] created = {false};
        player.onCreateAsync(LanSoEditorBox.getTempFileDir() + "missing.mp4", new OnCreateListener() {
            @Override
            public void onCreate() {
                created[0] = true;
            }
        });
        // created is already true with no idling, so a path without video answers on the calling
        // thread.
        assertTrue(created[0]);
        assertFalse(player.start());
    }
}
