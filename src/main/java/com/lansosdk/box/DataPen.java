package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.nio.IntBuffer;

/**
 * Pen that shows RGBA frames pushed by the caller, stretched over the whole pen.
 */
public class DataPen extends CanvasPen {

    private final Object frameLock = new Object();
    private final Bitmap frame;
    private boolean hasFrame = false;

    public DataPen(int width, int height, int dataWidth, int dataHeight, DrawPadUpdateMode mode) {
        super(width, height, mode);
        frame = Bitmap.createBitmap(dataWidth, dataHeight, Bitmap.Config.ARGB_8888);
        addCanvasRunnable(new CanvasRunnable() {
            @Override
            public void onDrawCanvas(Object layer, Canvas canvas, long currentTimeUs) {
                synchronized (frameLock) {
                    if (hasFrame) {
                        canvas.drawBitmap(frame, null, new Rect(0, 0, penWidth, penHeight), null);
                    }
                }
            }
        });
    }

    /**
     * @param rgba dataWidth * dataHeight pixels, RGBA; shown from the next frame on.
     */
    public void pushFrameToTexture(IntBuffer rgba) {
        synchronized (frameLock) {
            rgba.position(0);
            frame.copyPixelsFromBuffer(rgba);
            hasFrame = true;
        }
    }
}
