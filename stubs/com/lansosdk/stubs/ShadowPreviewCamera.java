package com.lansosdk.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Stand-in for the camera device under Robolectric: Robolectric's ShadowCamera opens, configures and
 * "previews", but never delivers a frame. This one, while previewing, hands the preview callback an
 * NV21 frame of the current preview size (width*height*3/2 bytes, mid-gray) every 33 ms, as a device
 * at 30 fps would; stopPreview and release end it.
 */
@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback callback;
    private Thread pump;
    private volatile boolean pumping;

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (pumping) {
            return;
        }
        pumping = true;
        pump = new Thread(new Runnable() {
            @Override
            public void run() {
                while (pumping) {
                    Camera.PreviewCallback cb = callback;
                    if (cb != null) {
                        Camera.Size size = getParameters().getPreviewSize();
                        byte[] frame = new byte[size.width * size.height * 3 / 2];
                        Arrays.fill(frame, (byte) 0x80);
                        cb.onPreviewFrame(frame, camera);
                    }
                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "preview-pump");
        pump.setDaemon(true);
        pump.start();
    }

    @Override
    @Implementation
    protected void stopPreview() {
        pumping = false;
        super.stopPreview();
    }

    @Override
    @Implementation
    protected void release() {
        pumping = false;
        super.release();
    }
}
