/*
 * Layer that shows a MediaSource as a single texture. Normally the texture is the first frame
 * extracted from the file, uploaded once. In force-render mode it is the latest Bitmap from an
 * attached FrameDecoder4, uploaded again on each call, after which the decoder is asked for the
 * frame at lastRenderTimeUs. Audio is extracted from the decoder's file on first request.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;

public final class ImageLayer2 extends LSOLayer {

    private Object lock = new Object();
    private volatile boolean initialized = false;
    private MediaSource source;
    private String cachedText = null;
    private int frameTexture = -1;
    private FrameDecoder4 frameProvider;

    /**
     * 获取到MediaSource
     */
    public ImageLayer2(MediaSource originalVideoSource, Context context) {
        super(7, context);

        int width = originalVideoSource.getWidth();
        int height = originalVideoSource.getHeight();

        this.source = originalVideoSource;

        setOriginalSource(originalVideoSource.filePath, width, height,
                originalVideoSource.getDurationUs());
    }

    @Override
    protected final int initTransform() {
        // A scale type of NONE is replaced with VIDEO_SCALE_TYPE; any other scale type set earlier
        // is kept.
        super.initTransform();
        if (this.scaleType == LSOScaleType.NONE)
            this.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        return 0;
    }

    @Override
    public final String getSourcePathInternal() {
        // Returns null until a frame provider is set; after that the result is cached. For
        // example, a duration of 4,500,000 us extracts 0 to 4.5 s.
        if (cachedText == null && frameProvider != null) {
            long durationUs = frameProvider.getDurationUs();
            String inputPath = frameProvider.getFilePath();

            AudioCommandEditor editor = new AudioCommandEditor();
            cachedText = editor.extractPcmSegment(inputPath, (float) 0,
                    (float) durationUs / 1000000f);
        }
        return cachedText;
    }

    @Override
    protected final void setForceRender(boolean forceRender) {
        // Switching modes drops the current texture so that applyTransform reloads it from the
        // source that matches the new mode.
        super.setForceRender(forceRender);

        GlHelper.releaseTexture(frameTexture);
        frameTexture = -1;
    }

    public final void setFrameProvider(FrameDecoder4 frameProvider) {
        this.frameProvider = frameProvider;
    }

    /**
     * 加载当前帧的纹理并更新渲染状态.
     */
    @Override
    protected final void applyTransform() {

        if (!forceRenderFlag.get()) {
            if (frameTexture == -1) {
                frameTexture = GlHelper.loadTexture(
                        TimeUtil.extractFirstFrame(source.filePath),
                        -1, true);
            }
        } else {
            if (frameProvider != null) {
                Bitmap bmp = frameProvider.getLastBitmap();
                // A null Bitmap keeps the previous texture, and requestFrame is still called.
                if (bmp != null)
                    frameTexture = GlHelper.loadTexture(bmp, frameTexture, true);
                frameProvider.requestFrame(lastRenderTimeUs);
            }
        }
        /**
         * 只纹理ID，不纹理矩阵
         */
        updateRenderState(frameTexture);
        super.applyTransform();
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();
    }

}
