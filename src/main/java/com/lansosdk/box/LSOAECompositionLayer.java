/*
 * Draws frames of an LSOAeCompositionAsset as a layer that fills the pad. The constructor picks
 * one of two paths from isFirstLayerPending. On one path RGBA frames are uploaded straight to a
 * texture. On the other, YUV frames of one and a half bytes per pixel are converted on the GPU by
 * a YuvRenderTarget built in prepare. Within the range set by setTimeRange, applyAnimations asks
 * the asset for the frame at the layer-relative time, retrying while none is ready, and hands the
 * texture to the base Layer pipeline.
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;

public class LSOAECompositionLayer extends Layer {
    private final VertexBuffer drawable;
    private LSOAeCompositionAsset compositionAsset;

    private int textureId;
    private final Object frameLock = new Object();
    private volatile boolean frameReady = false;
    private float[] mvpMatrix = new float[16];

    private byte[] yuvBuffer;
    private byte[] rgbaBuffer;//如果支持得到rgba数据才有效***

    private YuvRenderTarget yuvConverter = null;


    private long startTimeUs = 0;
    private long endTimeUs = Long.MAX_VALUE;

    private boolean isRgbaAvaiable=false;
    private boolean needToFinishRegisteringInputs = false;

    public LSOAECompositionLayer(LSOAeCompositionAsset compositionAsset, int padWidth, int padHeight) {
        super(padWidth,padHeight, null, DrawPadUpdateMode.AUTO_FLUSH);
        drawable = new VertexBuffer(GlConstants.MATRIX_BOX);
        textureId = -1;
        this.compositionAsset = compositionAsset;


        // Only the buffer for the chosen path is allocated, so one of rgbaBuffer and yuvBuffer
        // stays null.
        isRgbaAvaiable=compositionAsset.isFirstLayerPending();
        if (isRgbaAvaiable) {
            LSOLog.d("LSOAECompositionLayer get frame from rgba");
            rgbaBuffer = new byte[compositionAsset.getWidth() * compositionAsset.getHeight() * 4];
        } else {
            // e.g. 1280x720 needs 1280*720*3/2 = 1382400 bytes.
            yuvBuffer = new byte[compositionAsset.getWidth() * compositionAsset.getHeight() * 3 / 2];
        }
        // 创建一个transform.
        transform = new LayerRenderer(drawable);
        layerWidth = compositionAsset.getWidth();
        layerHeight = compositionAsset.getHeight();
    }

    @Override
    protected final int prepare() {
        super.prepare();

        MatrixUtils.setOrthographic(mvpMatrix, 0.0f, padWidth, 0.0f, padHeight);
        transform.setPosition(padWidth / 2.0f, padHeight / 2.0f);
        // Sized to the whole pad, so the composition is stretched to fill it.
        transform.setSize(padWidth, padHeight);

        if(!isRgbaAvaiable){
            yuvConverter = new YuvRenderTarget(padWidth, padHeight, layerWidth, layerHeight,true);
        }
        setScaledToPadSize();

        applyPendingSettings();
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean isReady() {
        synchronized (frameLock) {
            // Waits at most 500 ms, once, then reports the flag as it is, so a caller can get
            // false if prepare has not run yet.
            try {
                if (!frameReady) {
                    frameLock.wait(500);
                }
            } catch (Exception ie) {
            }
        }
        return frameReady;
    }
    /**
     * Both times are in microseconds on the same timeline as currentTimeUs; applyAnimations
     * subtracts startTimeUs before asking the asset for a frame.
     */
    protected final void setTimeRange(long startTimeUs, long endTimeUs) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    private boolean releaseFilterChain() {
        boolean bAvailable = false;
        // Inclusive at both ends.
        if ((this.currentTimeUs >= this.startTimeUs) && (this.currentTimeUs <= this.endTimeUs))
            bAvailable = true;
        return bAvailable;//输入的时间在范围内
    }
    @Override
    protected final void applyAnimations() {
        boolean bAvailable = releaseFilterChain();
        if (!bAvailable) {
            return;
        }
        long timeUs = currentTimeUs - startTimeUs;

        byte[] frameData = yuvBuffer;
        if (isRgbaAvaiable){
            frameData=rgbaBuffer;
        }

        // While feedFrame fails and the asset has not ended, it is retried up to 20 more times
        // with a 10 ms sleep after each try. One frame can therefore block for roughly 200 ms
        // before giving up.
        boolean ret = compositionAsset.feedFrame(frameData, timeUs);
        int repeatCount = 0;
        while ((!ret) && repeatCount < 20 && (!compositionAsset.isEnded(timeUs))) {
            ret = compositionAsset.feedFrame(frameData, timeUs);
            repeatCount ++;
            TimeUtil.sleepMillis(10);
        }
        // After a failure the buffer is still converted or uploaded and drawn.
        if (!ret) {
            LSOLog.e("LSOAECompositionLayer get frame data error. repeat: " + repeatCount+" getUs:"+timeUs);
        }

        int texId= 0;
        if(yuvConverter!=null){
            // The converter owns its texture, so textureId stays -1 on the YUV path.
            yuvConverter.feedFrame(frameData,false, true);
            yuvConverter.render();
            texId=yuvConverter.getTextureId();
        }else{
            texId = GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(frameData), layerWidth, layerHeight, textureId);
            textureId = texId;
        }
        this.drawFrame(texId);
        super.applyAnimations();
    }

    @Override
    protected final void drawContent() {
        boolean bAvailable = releaseFilterChain();
        if (!bAvailable) {
            return;
        }
        if (isShownNow()) {
            transform.draw(colorAdjuster, mvpMatrix, getTextureId());
        }
    }

    @Override
    protected final boolean canDraw() {
        // This and shouldDrawFrame return true with no condition.
        return true;
    }

    @Override
    protected final boolean shouldDrawFrame() {
        return true;

    }

    @Override
    protected final void enableTransform() {
        super.enableTransform();
    }

    @Override
    protected final void disableTransform() {
        super.disableTransform();
    }

    @Override
    protected final void updateFilters() {
        super.updateFilters();
    }


    @Override
    protected final void onAttached() {
    }

    @Override
    protected final void release() {
        super.release();
        compositionAsset=null;
        // Only the YUV converter is released here, after the base release.
        if(yuvConverter!=null){
            yuvConverter.release();
            yuvConverter=null;
        }
    }
}
