package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * LSOFakeLayer fed through a Surface: whatever the caller draws into getSurface() (a camera, a
 * player) arrives on the SurfaceTexture and is copied into a 2D texture each frame.
 */
final class SurfaceLayer extends LSOFakeLayer {

    private int width;
    private int height;
    private int[] textureIds = new int[1];
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private float[] transformMatrix = new float[16];
    private FrameBuffer3 renderTarget;
    private GlRenderState shader;
    private LayerRenderer drawer;

    SurfaceLayer(int width, int height) {
        super(10);
        this.width = width;
        this.height = height;
        setAssetInfo(null, width, height, Long.MAX_VALUE);
    }

    /**
     * Must run on the render thread: makes the external texture, its SurfaceTexture and Surface,
     * and the buffer the frames are copied into.
     */
    void init() {
        if (surfaceTexture != null) {
            return;
        }
        textureIds[0] = FBOProgram.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureIds[0]);
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);

        shader = new GlRenderState();
        drawer = new LayerRenderer(new VertexBuffer(GlConstants.MATRIX_BOX));
        drawer.setScale(1, 1);
        drawer.setPosition(width / 2.0f, height / 2.0f);
        drawer.setSize(width, height);
        renderTarget = new FrameBuffer3(width, height);
    }

    Surface getSurface() {
        return surface;
    }

    void updateTexImage() {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
    }

    @Override
    protected void updateFrame() {
        if (renderTarget != null) {
            renderTarget.bind();
            drawer.draw(shader, textureIds[0], transformMatrix);
            renderTarget.unbind();
        }
    }

    @Override
    protected void updateTransform() {
        if (renderTarget != null) {
            setTextureId(renderTarget.getTextureId());
        }
        super.updateTransform();
    }

    @Override
    protected void release() {
        super.release();
        if (renderTarget != null) {
            renderTarget.release();
            renderTarget = null;
        }
        if (shader != null) {
            shader.release();
            shader = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureIds[0] > 0) {
            GlUtils.deleteTextures(1, textureIds);
            textureIds[0] = 0;
        }
    }
}
