package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The handlers the jobs report through: each message code reaches its listener, with its values, on the looper. */
@RunWith(RobolectricTestRunner.class)
public class MessageRoutingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();

    /** DrawPadMessageHandler, as the AE text job (a DrawPad) reports its frames and end. */
    @Test
    public void drawPadMessagesReachTheirListenersWithTheirValues() {
        LSOAeTextRunnable pad = new LSOAeTextRunnable(context);
        pad.setDrawPadProgressListener((p, us) -> got.add("progress " + us));
        pad.setDrawPadRunTimeListener((p, us) -> got.add("runtime " + us));
        pad.setDrawPadCompletedListener(p -> got.add("completed"));
        pad.setDrawPadRecordCompletedListener((p, path) -> got.add("record " + path));
        pad.setDrawPadErrorListener((p, code) -> got.add("error " + code));

        // Times past 2^31 us travel as two ints; the low one has its sign bit set here.
        pad.notifyProgress(3000000000L);
        pad.notifyRunTime(5000000000L + 0x80000000L);
        pad.notifyRecordFinished();
        pad.notifyRecordPath("/out.mp4");
        pad.notifyStopped(7);
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("progress 3000000000", "runtime 7147483648", "completed", "record /out.mp4",
                "error 7"), got);
    }

    /** CameraCallbackHandler, as the camera job reports recording progress, its file, errors and a picture. */
    @Test
    public void cameraMessagesAreDeliveredToTheirListeners() {
        LSOCameraRunnable camera = new LSOCameraRunnable(context, 720, 1280);
        camera.setOnRecordProgressListener((us, totalUs) -> got.add("progress " + us + "/" + totalUs));
        camera.setOnRecordCompletedListener(path -> got.add("recorded " + path));
        camera.setOnLanSongSDKErrorListener(code -> got.add("error " + code));
        camera.setOnCameraResumeErrorListener(() -> got.add("camera error"));
        camera.setOnTakePictureListener(bmp -> got.add("picture " + bmp.getWidth() + "x" + bmp.getHeight()));

        camera.setProgress(1500000L, 3000000L);
        camera.setResultPath("/rec.mp4");
        camera.notifyCode(1204);
        camera.notifyRecordReady();
        camera.sendFrame(4, 2, ByteBuffer.allocate(4 * 2 * 4));
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("progress 1500000/3000000", "recorded /rec.mp4", "error 1204", "camera error",
                "picture 4x2"), got);
    }
}
