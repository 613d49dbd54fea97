/*
 * Camera-preview layer that takes NV21 byte frames, turns them into a texture through a
 * LazyYuvRenderTarget, and draws that texture on each frame. The constructor sizes the layer for
 * the rotation. initLayer() builds the projection, positions the drawer and sets ready, and
 * isRenderDisabled() waits on the shared lock until that has happened. pushNV21Data() only
 * forwards to the target, so frames are dropped once releaseResources() has cleared it.
 */
package com.lansosdk.box;

/**
 * 预览的时候,接收NV21数据的layer.
 */
public final class Nv21Layer extends LSOCamLayer {

    private final VertexBuffer vertexBuffer = new VertexBuffer(GlConstants.MATRIX_BOX);

    private float[] projMatrix = new float[16];

    private volatile boolean ready = false;

    private LazyYuvRenderTarget yuvTarget = null;

    private int inputWidth;
    private int inputHeight;

    private LayerRenderer drawer;

    private Object lock = new Object();

    public Nv21Layer(int w, int h, int rotate, boolean shouldMirror) {
        super(9);

        layerWidth = w;
        layerHeight = h;
        // A 90 or 270 degree rotation swaps the layer size, so 1280 x 720 becomes 720 x 1280.
        // inputWidth and inputHeight keep the unrotated frame size for the YUV target.
        if (rotate == 90 || rotate == 270) {
            layerWidth = h;
            layerHeight = w;
        }
        // The source has no path and a fixed duration of 3000000 us, with looping turned on.
        setOriginalSource(null, (int) layerWidth, (int) layerHeight, 3 * 1000 * 1000);
        setLooping(true);

        drawer = new LayerRenderer(vertexBuffer);

        inputWidth = w;
        inputHeight = h;

        yuvTarget = new LazyYuvRenderTarget(compWidth, compHeight, inputWidth, inputHeight, shouldMirror);
    }

    @Override
    protected final int initLayer() {
        super.initLayer();

        MatrixUtils.setOrthographic(projMatrix, 0, compWidth, 0, compHeight);
        drawer.setPosition(compWidth / 2f, compHeight / 2f);
        drawer.setSize(compWidth, compHeight);

        yuvTarget.reinitialize();

        synchronized (lock) {
            ready = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean isRenderDisabled() {
        // Blocks until initLayer() has set ready, which stays set. Interrupts are swallowed, and
        // the method always returns true.
        synchronized (lock) {
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return ready;
    }

    @Override
    public final void pushNV21Data(byte[] data, int size, boolean flipHorizontally, boolean flipVertically) {
        if (yuvTarget != null) {
            yuvTarget.feedFrame(data, size, flipHorizontally, flipVertically);
        }
    }

    @Override
    protected final void drawLayer() {
        if (yuvTarget != null) {
            yuvTarget.render();

            // The texture just rendered from the latest NV21 frame becomes the layer's input
            // before the base class draws.
            prepareFrameBuffers(yuvTarget.getTextureId());
        }
        super.drawLayer();
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();

        if (yuvTarget != null) {
            yuvTarget.release();
            yuvTarget = null;
        }
    }
}
