package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Pen that shows an MV: a colour video with its mask video as alpha, stretched over the whole pen.
 * The MV loops; the frame is chosen by the pad's time in getFrameToTexture().
 */
public class MVPen extends CanvasPen {

    private final String videoPath;
    private final String maskPath;
    /**
     * frame and hasFrame are shared between getFrameToTexture() and the canvas runnable; both
     * touch them only under this lock.
     */
    private final Object frameLock = new Object();
    private MaskedVideoAsset asset;
    private byte[] pixels;
    private Bitmap frame;
    private boolean hasFrame = false;

    public MVPen(String videoPath, String maskPath, int width, int height, DrawPadUpdateMode mode) {
        super(width, height, mode);
        this.videoPath = videoPath;
        this.maskPath = maskPath;
        addCanvasRunnable(new CanvasRunnable() {
            @Override
            public void onDrawCanvas(Object layer, Canvas canvas, long currentTimeUs) {
                synchronized (frameLock) {
                    // Nothing is drawn until the first frame has been read.
                    if (hasFrame) {
                        // The null source rectangle stretches the whole bitmap over the pen.
                        canvas.drawBitmap(frame, null, new Rect(0, 0, penWidth, penHeight), null);
                    }
                }
            }
        });
    }

    /**
     * Opens the MV; a file that cannot be opened leaves the pen empty.
     */
    @Override
    public int init() {
        try {
            asset = new MaskedVideoAsset(videoPath, maskPath);
            // Four bytes per ARGB_8888 pixel; the multiplication binds before the shift. For
            // example, 720×1280 gives 3686400 bytes.
            pixels = new byte[asset.width * asset.height << 2];
            frame = Bitmap.createBitmap(asset.width, asset.height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            LSOLog.e("MVPen error. video:" + videoPath + " mask:" + maskPath, e);
            // With asset null the frame methods do nothing, but init() still runs the super class
            // setup.
            asset = null;
        }
        return super.init();
    }

    /**
     * Waits (at most about 1 s) until the MV decoder has started.
     */
    @Override
    public boolean getFrameAvailable() {
        if (asset != null) {
            asset.waitForDecoder();
        }
        // Returns true even when the MV could not be opened.
        return true;
    }

    /**
     * Takes the MV frame at ptsUs (looped over the MV's duration).
     */
    public void getFrameToTexture(long ptsUs) {
        if (asset == null || willRelease) {
            return;
        }
        long durationUs = asset.getDurationUs();
        // Loops the MV: with a duration of 5000000 µs, a pts of 12000000 gives 2000000. A duration
        // of 0 uses the pts as it is.
        long timeUs = durationUs > 0 ? ptsUs % durationUs : ptsUs;
        // When a read fails, the previous frame stays on screen.
        if (asset.readFrameAt(timeUs, pixels)) {
            synchronized (frameLock) {
                frame.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
                hasFrame = true;
            }
        }
    }

    @Override
    public void release() {
        super.release();
        if (asset != null) {
            asset.release();
            asset = null;
        }
    }
}
