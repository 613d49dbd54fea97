/*
 * Opens a camera when the layer is made, chooses the supported preview size whose area is nearest
 * the composition's, and reports that size to LSOFakeLayer with an endless duration. On the render
 * thread, prepareFrame makes a SurfaceTexture on an OES target once and starts the preview into
 * it. Each updateFrame then latches the newest camera frame and draws it. release stops the
 * preview before freeing the camera and the texture.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.List;

/**
 * LSOFakeLayer showing a camera's preview. The camera is opened when the layer is made, so
 * isOpened() tells the caller at once; the preview starts on the render thread.
 */
final class FakeCameraLayer extends LSOFakeLayer {

    private int cameraId;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private SurfaceTexture surfaceTexture;

    /**
     * @param cameraId 0 the back camera, 1 the front one
     * @param width    composition width; the preview size nearest to it is chosen
     * @param height   composition height
     */
    FakeCameraLayer(Context context, int cameraId, int width, int height) {
        super(11);
        this.cameraId = cameraId;
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            // The longer side is passed as width, so a 720x1280 composition is matched as
            // 1280x720.
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes(),
                    Math.max(width, height), Math.min(width, height));
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
                camera.setParameters(params);
            }
            // Reads the size back from the camera, so it holds the camera's default when no size
            // was chosen.
            Camera.Size preview = camera.getParameters().getPreviewSize();
            previewWidth = preview.width;
            previewHeight = preview.height;
            // Long.MAX_VALUE as the duration: a live preview has no end.
            setAssetInfo(null, previewWidth, previewHeight, Long.MAX_VALUE);
        } catch (RuntimeException e) {
            LSOLog.e("open camera " + cameraId + " error.", e);
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int w, int h) {
        Camera.Size best = null;
        if (sizes != null) {
            long bestDiff = Long.MAX_VALUE;
            for (Camera.Size s : sizes) {
                // Compares areas only, with long math so that the products cannot overflow; for a
                // 1280x720 target, 1280x720 (diff 0) beats 1920x1080 (diff 1152000), and a tie
                // keeps the earlier size.
                long diff = Math.abs((long) s.width * s.height - (long) w * h);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = s;
                }
            }
        }
        return best;
    }

    boolean isOpened() {
        return camera != null;
    }

    int getCameraId() {
        return cameraId;
    }

    @Override
    protected int prepareFrame() {
        int ret = super.prepareFrame();
        // surfaceTexture is non-null after the first pass, so the texture is made and the preview
        // started only once.
        if (camera != null && surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(createOesTarget(previewWidth, previewHeight));
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            } catch (Exception e) {
                // The texture stays set after a failed start, so the preview is not tried again on
                // later frames.
                LSOLog.e("camera start preview error.", e);
            }
        }
        return ret;
    }

    @Override
    protected void updateFrame() {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            // Refreshes oesMatrix with the latched frame's transform before it is drawn.
            surfaceTexture.getTransformMatrix(oesMatrix);
            drawOesTarget(true);
        }
    }

    @Override
    protected void release() {
        super.release();
        if (camera != null) {
            // The preview is stopped before the camera is released, and the texture is freed last.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
