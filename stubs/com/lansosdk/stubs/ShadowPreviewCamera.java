package com.lansosdk.stubs;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Stand-in for the camera device under Robolectric: Robolectric's ShadowCamera opens, configures and
 * "previews", but never delivers a frame. This one, while previewing, every 33 ms (30 fps) hands the
 * preview callback an NV21 frame of the current preview size (width*height*3/2 bytes, mid-gray) and
 * tells the preview SurfaceTexture that a frame is available, as a device does; stopPreview and
 * release end it.
 */
@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback callback;
    private SurfaceTexture texture;
    private volatile boolean pumping;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        texture = surfaceTexture;
    }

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
        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                while (pumping) {
                    Camera.PreviewCallback cb = callback;
                    if (cb != null) {
                        Camera.Size size = getParameters().getPreviewSize();
                        byte[] frame = new byte[size.width * size.height * 3 / 2];
                        Arrays.fill(frame, (byte) 0x80);
                        // Frames arrive on the pump thread rather than on the thread that opened
                        // the camera, as Android's Camera delivers them, and every frame is one
                        // flat gray.
                        cb.onPreviewFrame(frame, camera);
                    }
                    ShadowSurfaceCodec.frameAvailable(texture);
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
