package com.lansosdk.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Looper;

import com.lansosdk.box.DrawPadAllRunnable2;
import com.lansosdk.box.LanSoEditorBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;

/**
 * The library used as an app would: start it, compose two pictures on a 2-second timeline into an MP4, and print
 * what came back. Robolectric is the host (see the README); run it with
 * {@code mvn -B test -Dtest=ComposeExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeExample {

    /**
     * Set by the completed listener; stays null until the pad reports an output path, and the wait
     * loop below polls it.
     */
    private String completed;
    private int frames;

    @Test
    public void composeTwoPicturesIntoAnMp4() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the host device's AAC encoder, for the pad's silent audio track
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));

        LanSoEditorBox.init(context);

        Bitmap red = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap blue = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);

        // A 640x480 pad whose timeline is 2_000_000 us, that is 2 s.
        DrawPadAllRunnable2 pad = new DrawPadAllRunnable2(context, 640, 480, 2_000_000L);
        // At 25 frames a second a 2 s timeline is 50 frames.
        pad.setFrameRate(25);
        pad.setOnLanSongSDKProgressListener((ptsUs, percent) -> {
            frames++;
            System.out.println("progress " + ptsUs + " us, " + percent + " %");
        });
        pad.setOnLanSongSDKCompletedListener(path -> completed = path);
        pad.setOnLanSongSDKErrorListener(code -> System.out.println("error " + code));
        pad.setup();
        pad.addBitmapLayer(red, 0, 2_000_000L);
        pad.addBitmapLayer(blue, 500_000L, 1_500_000L);
        pad.start();

        // A 60 s deadline in nanoseconds, so a run that never completes ends instead of hanging
        // the test.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (completed == null && System.nanoTime() < deadline) {
            // Robolectric's main looper does not run by itself; idling it runs whatever has been
            // posted there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // completed can still be null after the deadline, so the file size is read only when a
        // path came back.
        System.out.println(frames + " frames; MP4 at " + completed
                + (completed != null ? ", " + new File(completed).length() + " bytes" : ""));
    }
}
