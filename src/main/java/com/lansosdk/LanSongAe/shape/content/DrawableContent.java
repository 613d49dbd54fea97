/*
 * Shape content that paints itself onto a canvas under a parent matrix and alpha, and reports its
 * bounds under that matrix.
 */
package com.lansosdk.LanSongAe.shape.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Shape content that draws itself.
 */
public interface DrawableContent extends ShapeContent {
    void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha);

    void getBounds(RectF outBounds, Matrix parentMatrix);
}
