package com.lansosdk.box;

import android.graphics.Canvas;

/**
 * Draws on the canvas of a CanvasLayer or CanvasSprite; layer is the one drawing.
 */
public interface CanvasRunnable {
    void onDrawCanvas(Object layer, Canvas canvas, long currentTimeUs);
}
