/*
 * Draws a solid layer as a rectangle filled with its colour under the parent matrix. It draws
 * nothing for other layer types or for a colour with zero alpha.
 */
package com.lansosdk.LanSongAe.layer.image;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lansosdk.LanSongAe.AeDrawable;

/**
 * A solid colour rectangle; a null layer is one with no colour, kept only as a parent.
 */
final class SolidLayer extends BaseLayer {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SolidLayer(AeDrawable drawable, Layer layerModel) {
        super(drawable, layerModel);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        int color = layerModel.getSolidColor();
        if (layerModel.getLayerType() != LayerType.Solid || Color.alpha(color) == 0) {
            return;
        }
        paint.setColor(color);
        // The colour's alpha is scaled by the parent alpha: 128 with a parent of 128 gives
        // 128*128/255 = 64.
        paint.setAlpha((int) (Color.alpha(color) * parentAlpha / 255f));
        // Save and restore keep the concatenated matrix from leaking into later drawing on the
        // shared canvas.
        canvas.save();
        canvas.concat(parentMatrix);
        canvas.drawRect(0, 0, layerWidth, layerHeight, paint);
        canvas.restore();
    }
}
