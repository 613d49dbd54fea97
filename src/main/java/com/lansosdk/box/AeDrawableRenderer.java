package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.lansosdk.LanSongAe.AeComposition;
import com.lansosdk.LanSongAe.AeDrawable;

import java.util.List;

/**
 * Plays an AeDrawable frame by frame on the current GL surface: each frame is drawn into a
 * bitmap of the animation's size, uploaded as a texture and drawn scaled to the output size.
 */
public class AeDrawableRenderer {
    private final AeDrawable drawable;
    private final int width;
    private final int height;
    private final List textLayers;
    private Bitmap frameBitmap;
    private int textureId = -1;
    private int frameIndex;
    private boolean finished;
    private ImageShapeShader shader;
    private LayerRenderer layerRenderer;
    private final float[] projection = new float[16];

    public AeDrawableRenderer(AeDrawable drawable, int width, int height, List textLayers) {
        this.drawable = drawable;
        this.width = width;
        this.height = height;
        this.textLayers = textLayers;
    }

    /**
     * Needs the GL context current; starts again from the first frame.
     */
    public void prepare() {
        shader = new ImageShapeShader();
        layerRenderer = new LayerRenderer(new VertexBuffer(GlConstants.MATRIX_BOX));
        frameIndex = drawable.getCutStartIndex();
        finished = false;
        setScaledValue(width, height);
    }

    /**
     * Draws the first frame into the bitmap, so a preview has a picture before it plays.
     */
    public void preparePreview() {
        drawable.setFrame(frameIndex);
        updateFrame(0);
    }

    /**
     * The output size the frames are drawn at.
     */
    public void setScaledValue(int outWidth, int outHeight) {
        if (layerRenderer != null) {
            layerRenderer.setSize(outWidth, outHeight);
            layerRenderer.setPosition(outWidth / 2f, outHeight / 2f);
        }
        MatrixUtils.setOrthographic(projection, 0, outWidth, 0, outHeight);
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Moves to the next frame; after the last one the renderer is finished.
     */
    public void advanceFrame() {
        if (finished) {
            return;
        }
        drawable.setFrame(frameIndex);
        if (drawable.isAtLastFrame()) {
            finished = true;
        } else {
            frameIndex++;
        }
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Draws the current frame into the bitmap and uploads it.
     */
    public void updateFrame(long timeUs) {
        if (frameBitmap == null || frameBitmap.isRecycled()) {
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        frameBitmap.eraseColor(Color.TRANSPARENT);
        drawable.draw(new Canvas(frameBitmap));
        textureId = GlHelper.loadTexture(frameBitmap, textureId, false);
    }

    public void draw() {
        if (layerRenderer != null && textureId != -1) {
            layerRenderer.draw(shader, projection, textureId);
        }
    }

    public AeComposition getAeComposition() {
        return drawable.getComposition();
    }

    public void release() {
        if (shader != null) {
            shader.release();
            shader = null;
        }
        if (layerRenderer != null) {
            layerRenderer.release();
            layerRenderer = null;
        }
        if (textureId != -1) {
            GlHelper.releaseTexture(textureId);
            textureId = -1;
        }
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }
}
