package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Pen that shows one picture at its own size, in the middle of the pen.
 */
public class BitmapPen extends CanvasPen {

    private final Bitmap bitmap;

    public BitmapPen(Bitmap bmp, int width, int height, DrawPadUpdateMode mode) {
        super(width, height, mode);
        bitmap = bmp;
        addCanvasRunnable(new CanvasRunnable() {
            @Override
            public void onDrawCanvas(Object layer, Canvas canvas, long currentTimeUs) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, (penWidth - bitmap.getWidth()) / 2.0f,
                            (penHeight - bitmap.getHeight()) / 2.0f, null);
                }
            }
        });
    }
}
