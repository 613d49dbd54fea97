package com.lansosdk.box;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * Draws a layer's texture on the quad of a VertexBuffer. The quad is scaled to the layer's size
 * in pixels, turned by its rotation and moved to its position (the centre, origin bottom-left),
 * then projected with the given matrix. Without a projection the current viewport is used.
 */
public final class LayerRenderer {

    private final VertexBuffer shape;

    /**
     * Defaults to a 1×1 size until setSize() is called.
     */
    private float width = 1.0f;
    private float height = 1.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float positionX;
    private float positionY;
    private float rotation;
    private float textureScaleX = 1.0f;
    private float textureScaleY = 1.0f;
    private boolean transformEnabled = true;
    /**
     * -1 means no texture has been set yet.
     */
    private int textureId = -1;

    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    private final float[] projection = new float[16];
    private final int[] viewport = new int[4];

    private GlRenderState oesProgram;

    public LayerRenderer(VertexBuffer shape) {
        this.shape = shape;
    }

    /** The drawn size in pixels. */
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Multiplies the drawn size. */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /** The centre in pixels, origin at the bottom-left. */
    public void setPosition(float x, float y) {
        this.positionX = x;
        this.positionY = y;
    }

    /** Degrees, counter-clockwise. */
    public void setRotation(float degrees) {
        this.rotation = degrees;
    }

    public void setMirror(boolean mirrorX, boolean mirrorY) {
        shape.setFlip(mirrorX, mirrorY);
    }

    /** Scales the texture about its centre; a negative value mirrors it. */
    public void setTextureScale(float scaleX, float scaleY) {
        this.textureScaleX = scaleX;
        this.textureScaleY = scaleY;
    }

    /** Drops the mirror and texture scale. */
    public void reset() {
        shape.resetTexCoords();
        textureScaleX = 1.0f;
        textureScaleY = 1.0f;
    }

    /** Draws with the layer's size, position and rotation (the default). */
    public void enable() {
        transformEnabled = true;
    }

    /** Draws over the whole target, ignoring size, position and rotation. */
    public void disable() {
        transformEnabled = false;
    }

    /** Blends the following draws over what is drawn, with premultiplied alpha. */
    public void beginDraw() {
        GLES20.glEnable(GLES20.GL_BLEND);
        // With a source factor of ONE the colours must already be multiplied by alpha; otherwise
        // half-transparent edges come out too bright.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void endDraw() {
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public float getScaledWidth() {
        // For example, a width of 200 with scaleX 1.5 gives 300.
        return width * scaleX;
    }

    public float getScaledHeight() {
        return height * scaleY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getRotation() {
        return rotation;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    /** The texture that the draws without a texture argument use. */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void draw(TextureShader program, float[] projectionMatrix) {
        draw(program, textureId, projectionMatrix, GlHelper.IDENTITY_MATRIX);
    }

    public void draw(TextureShader program, float[] projectionMatrix, float[] textureMatrix) {
        draw(program, textureId, projectionMatrix, textureMatrix);
    }

    public void draw(GlRenderState program, float[] projectionMatrix, float[] textureMatrix, LanSongFilter filter) {
        draw(program, textureId, projectionMatrix, textureMatrix, filter);
    }

    /** Draws a 2D texture with the projection. */
    public void draw(TextureShader program, float[] projectionMatrix, int textureId) {
        draw(program, textureId, projectionMatrix, GlHelper.IDENTITY_MATRIX);
    }

    /** Draws with the texture matrix (e.g. a SurfaceTexture's) and a projection of the viewport. */
    public void draw(TextureShader program, int textureId, float[] textureMatrix) {
        // The viewport is read on every call as x, y, width, height. For a 720×1280 viewport the
        // projection spans 0..720 and 0..1280, so a position of (360, 640) centres the quad.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        MatrixUtils.setOrthographic(projection, 0, viewport[2], 0, viewport[3]);
        draw(program, textureId, projection, textureMatrix);
    }

    public void draw(TextureShader program, int textureId, float[] projectionMatrix, float[] textureMatrix) {
        if (program == null) {
            return;
        }
        // The matrices apply to the vertices in reverse order: the quad is scaled to pixels first,
        // then rotated about its centre, then moved to the position.
        if (transformEnabled) {
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, positionX, positionY, 0.0f);
            if (rotation != 0.0f) {
                Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
            }
            // The quad is multiplied by width*scaleX and height*scaleY, e.g. 200*1.5 = 300 across.
            Matrix.scaleM(modelMatrix, 0, width * scaleX, height * scaleY, 1.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        } else {
            // Scales the quad's corners (±0.5 or ±1) out to the clip-space corners.
            float corner = -shape.getDefaultVertexBuffer().get(0);
            // The projection argument is ignored on this path.
            Matrix.setIdentityM(mvpMatrix, 0);
            Matrix.scaleM(mvpMatrix, 0, 1.0f / corner, 1.0f / corner, 1.0f);
        }
        float[] tex = textureMatrix;
        // The scale is taken about the texture centre. A value of -1 maps 0 to 1 and 1 to 0, which
        // mirrors the image; a value of 2 maps 0..1 to -0.5..1.5.
        if (textureScaleX != 1.0f || textureScaleY != 1.0f) {
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 0.5f, 0.5f, 0.0f);
            Matrix.scaleM(modelMatrix, 0, textureScaleX, textureScaleY, 1.0f);
            Matrix.translateM(modelMatrix, 0, -0.5f, -0.5f, 0.0f);
            // The scale acts on the coordinates before textureMatrix, so it works in the frame's
            // own orientation.
            Matrix.multiplyMM(texMatrix, 0, textureMatrix, 0, modelMatrix, 0);
            tex = texMatrix;
        }
        program.draw(mvpMatrix, shape.getVertexBuffer(), shape.getVertexCount(), shape.getCoordsPerVertex(),
                shape.getStride(), tex, shape.getTextureBuffer(), textureId, shape.getStride());
    }

    /** Draws with the program built from filter's fragment shader; the filter sets its uniforms. */
    public void draw(GlRenderState program, int textureId, float[] projectionMatrix, float[] textureMatrix,
                     LanSongFilter filter) {
        // The filter is set on the program before the draw.
        program.setFilter(filter);
        draw(program, textureId, projectionMatrix, textureMatrix);
    }

    /** Copies an external (SurfaceTexture) texture over the whole framebuffer. */
    public void drawToFrameBuffer(FrameBuffer3 frameBuffer, int oesTextureId) {
        if (oesProgram == null) {
            // The program is made lazily, on the GL thread of the first copy; release() drops it.
            oesProgram = new GlRenderState();
        }
        // The flag is saved and restored so the copy fills the framebuffer while later draws keep
        // their own setting.
        boolean enabled = transformEnabled;
        transformEnabled = false;
        frameBuffer.bind();
        // Identity matrices: no projection and no SurfaceTexture transform are applied here.
        draw(oesProgram, oesTextureId, GlHelper.IDENTITY_MATRIX, GlHelper.IDENTITY_MATRIX);
        frameBuffer.unbind();
        transformEnabled = enabled;
    }

    public void release() {
        // Only the program made here is released; the VertexBuffer passed in is left alone.
        if (oesProgram != null) {
            oesProgram.release();
            oesProgram = null;
        }
    }
}
