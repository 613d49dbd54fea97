/*
 * Tests media probing together with the encode-size and cut-time helpers, without reading any real
 * media. Track formats come from a track extractor shadow keyed by path. Extra values such as
 * rotation and frame count come from Robolectric's metadata retriever shadow. The probe tests
 * check codec names, a size turned by a 90-degree rotation, the frame interval and frame count, a
 * frame rate worked out from frame count and duration, an audio-only file's duration, and the
 * refusal of missing or unreadable files. The last test checks TimeUtil's size caps, its 16 and 32
 * alignment, and how cut durations are clipped to the media length.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.lansosdk.stubs.ShadowTrackExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String file(String name) throws Exception {
        // An empty file; without a track registered for its path, it has nothing the extractor can
        // read.
        return dir.newFile(name).getPath();
    }

    private static MediaFormat audio(long durationUs) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    @Test
    public void probesTracksAndTurnsTheSizeWithTheRotation() throws Exception {
        String path = file("a.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        video.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        // The audio is registered with a longer duration than the video, so the two durations can
        // be told apart below.
        ShadowTrackExtractor.addTrack(path, audio(2_500_000L), new long[] {0}, 16);
        ShadowTrackExtractor.addTrack(path, video, new long[] {0}, 16);
        // the track format has no rotation: it comes from the metadata
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        MediaSource source = new MediaSource(path);
        assertTrue(source.prepare());
        assertTrue(source.hasVideo() && source.hasAudio());
        assertEquals("h264", source.vCodecName);
        // The rotation of 90 swaps 1280x720 into 720 wide and 1280 high.
        assertEquals(720, source.getWidth());
        assertEquals(1280, source.getHeight());
        assertEquals(2_000_000L, source.getDurationUs());
        // 1000000 / 30 = 33333.3 us, truncated to 33333.
        assertEquals(33333L, source.getFrameIntervalUs());
        // 2 s at 30 fps gives 60 frames.
        assertEquals(60, source.vTotalFrames);
        assertEquals("aac", source.aCodecName);
        assertEquals(44100, source.aSampleRate);
        assertEquals(2, source.aChannels);
        assertEquals(2_500_000L, source.getAudioDurationUs());
    }

    @Test
    public void frameRateComesFromTheFrameCountAndAudioOnlyFilesTakeTheAudioDuration() throws Exception {
        String path = file("b.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 640, 480);
        video.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        // This format sets no frame rate, so the rate has to come from the frame count.
        ShadowTrackExtractor.addTrack(path, video, new long[] {0}, 16);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "50");
        MediaSource source = new MediaSource(path, false);
        assertTrue(source.prepare());
        // 50 frames over 2 s gives 25 frames a second.
        assertEquals(25f, source.vFrameRate, 0f);
        assertEquals(640, source.getWidth());
        assertFalse(source.hasAudio());

        String m4a = file("c.m4a");
        ShadowTrackExtractor.addTrack(m4a, audio(3_000_000L), new long[] {0}, 16);
        MediaSource music = new MediaSource(m4a);
        assertTrue(music.prepare());
        assertFalse(music.hasVideo());
        // With no video track, the duration is the audio track's 3 s.
        assertEquals(3_000_000L, music.getDurationUs());
    }

    @Test
    public void aMissingOrUnreadableFileIsRefused() throws Exception {
        MediaSource missing = new MediaSource(new File(dir.getRoot(), "none.mp4").getPath());
        assertFalse(missing.prepare());
        // the file exists but holds no media the extractor can read
        MediaSource unreadable = new MediaSource(file("junk.mp4"));
        assertFalse(unreadable.prepare());
        assertFalse(unreadable.hasVideo() || unreadable.hasAudio());
    }

    @Test
    public void encodeSizesAreCappedAlignedTo16AndCutsStayInsideTheDuration() {
        // 3840x2160 is halved to 1920x1080, and 1080 is then raised to 1088 (68 x 16).
        assertSize(1920, 1088, TimeUtil.computeEncodeSize(3840, 2160));
        // A portrait size keeps its orientation; the cap and the alignment apply to the swapped
        // sides.
        assertSize(1088, 1920, TimeUtil.computeEncodeSize(1080, 1920));
        // 1600x900 comes out as 1280x720, even though it is already under 1920.
        assertSize(1280, 720, TimeUtil.computeEncodeSize(1600, 900));
        // 1940 rounds to 1936, which encoders refuse: it is pulled back to 1920
        assertSize(1920, 1088, TimeUtil.computeEncodeSize(1940, 1080));
        // 640 is already a multiple of 16; 360 goes up to 368 (23 x 16).
        assertSize(640, 368, TimeUtil.computeEncodeSize(640, 360));
        // alignTo16 leaves 10 unchanged, while alignTo32 raises 10 to 32 and lowers 70 to 64.
        assertEquals(10, TimeUtil.alignTo16(10));
        assertEquals(32, TimeUtil.alignTo32(10));
        assertEquals(64, TimeUtil.alignTo32(70));

        // A cut from 2 s to 5 s of a 10 s file lasts 3 s.
        assertEquals(3_000_000L, TimeUtil.getCutDurationUs(10_000_000L, 2_000_000L, 5_000_000L));
        // An end of 0 means the file's end: 10 - 2 = 8 s.
        assertEquals(8_000_000L, TimeUtil.getCutDurationUs(10_000_000L, 2_000_000L, 0));
        // When the start lies past the duration, the whole 10 s is kept.
        assertEquals(10_000_000L, TimeUtil.getCutDurationUs(10_000_000L, 12_000_000L, 20_000_000L));
        // 1234567 us is 1.234567 s, which gives 1.23 to the hundredth.
        assertEquals(1.23f, TimeUtil.roundToHundredths(1_234_567L), 0f);
    }

    private static void assertSize(int width, int height, Vector2 size) {
        assertEquals(width, (int) size.x);
        assertEquals(height, (int) size.y);
    }
}
