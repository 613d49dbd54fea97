/*
 * Pixelates one rectangle of the frame. setRect stores the rectangle in the public fields and
 * sends it as one vec4 uniform, and setTileSize works out the tile size in texture units from
 * pixelWidth and the output aspect. onInitialized replays the stored rectangle, and
 * onOutputSizeChanged recomputes the tile size when the size really changes. Once the program
 * exists, writing the public fields alone does not reach the shader; only setRect does.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Pixelates the frame inside one rectangle. The rectangle is given in fractions 0..1 of the frame,
 * x from the left and y from the top; the tile width is a fraction of the frame width, and tiles
 * are square in pixels.
 */
public class LanSongMosaicRectFilter extends LanSongFilter {
    public static final String MOSAIC_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform vec4 mosaicRect;\n" +
            "uniform vec2 tileSize;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 uv = textureCoordinate;\n" +
            "    float top = 1.0 - mosaicRect.y;\n" +
            "    float bottom = top - mosaicRect.w;\n" +
            "    if (uv.x >= mosaicRect.x && uv.x <= mosaicRect.x + mosaicRect.z && uv.y >= bottom && uv.y <= top) {\n" +
            "        uv = tileSize * (floor(uv / tileSize) + 0.5);\n" +
            "    }\n" +
            "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
            "}";

    public float rectX;
    public float rectY;
    public float rectWidth;
    public float rectHeight;

    private float pixelWidth = 0.04f;
    private int mosaicRectLocation = -1;
    private int tileSizeLocation = -1;

    public LanSongMosaicRectFilter() {
        super(NO_FILTER_VERTEX_SHADER, MOSAIC_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        mosaicRectLocation = GLES20.glGetUniformLocation(programId, "mosaicRect");
        tileSizeLocation = GLES20.glGetUniformLocation(programId, "tileSize");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setRect(rectX, rectY, rectWidth, rectHeight);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Taken before super.onOutputSizeChanged, while mOutputWidth and mOutputHeight still hold
        // the old size; setTileSize then reads the new size from those fields.
        boolean changed = width != mOutputWidth || height != mOutputHeight;
        super.onOutputSizeChanged(width, height);
        if (changed) {
            setTileSize();
        }
    }

    public void setRect(float x, float y, float width, float height) {
        rectX = x;
        rectY = y;
        rectWidth = width;
        rectHeight = height;
        setFloatVec4(mosaicRectLocation, new float[]{x, y, width, height});
    }

    public void setPixelWidth(float pixelWidth) {
        this.pixelWidth = pixelWidth;
        setTileSize();
    }

    public float getPixelWidth() {
        return pixelWidth;
    }

    private void setTileSize() {
        if (mOutputWidth > 0 && mOutputHeight > 0 && pixelWidth > 0) {
            // The tile height is pixelWidth times width/height, so tiles are square in pixels:
            // 0.04 on a 1280x720 output gives 0.04*1280/720, about 0.0711. When the size is not
            // yet known or pixelWidth is not positive, the uniform is left as it was.
            setFloatVec2(tileSizeLocation, new float[]{pixelWidth, pixelWidth * mOutputWidth / mOutputHeight});
        }
    }
}
