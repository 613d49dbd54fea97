/*
 * Shows an animated GIF as a layer. MediaSource reads the GIF's size and frame rate, and a
 * GifFrameCache decodes it in the background. Within the display range, each applyAnimations reads
 * the RGBA frame for the layer-relative time into frameBuffer. It uploads that frame to one GL
 * texture, created once and then updated in place, and passes it through the base Layer pipeline.
 * SubLayerManager receives the same textures so sub-layers can mirror the GIF. prepare sets up the
 * projection and the sub-layer manager and releases threads blocked in isReady.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.nio.ByteBuffer;

public class GifLayer extends Layer {
    private final VertexBuffer drawable;

    private GifFrameCache gifDecoder;

    private SubLayerManager subLayerManager;

    private int textureId;
    private final Object frameLock = new Object();
    private volatile boolean frameReady = false;
    private float[] mvpMatrix = new float[16];

    private byte[] frameBuffer = null;

    private MediaSource mediaInfo;
    private String filePath;

    private long startTimeUs=0;//显示的开始时间,相对于当前视频.
    private long endTimeUs=Long.MAX_VALUE;//结束时间,相对于当前视频.

    private long frameDurationUs;


    /**
     * If MediaSource.prepare fails, no decoder and no frame buffer are created, and
     * applyAnimations skips reading.
     */
    public GifLayer(String file, int widthUS, int heightUS) {
        super(widthUS, heightUS, null, DrawPadUpdateMode.AUTO_FLUSH);
        drawable = new VertexBuffer(GlConstants.MATRIX_BOX);
        textureId = -1;
        // Set only by the resource constructor, so release deletes only that copy.
        filePath = null;

        mediaInfo = new MediaSource(file);
        if (mediaInfo.prepare()) {
            // Frame length in microseconds from the frame rate, e.g. 25 fps gives 40000.
            frameDurationUs = (long) (1000 * 1000f / mediaInfo.vFrameRate);//us

            layerWidth = mediaInfo.vWidth;
            layerHeight = mediaInfo.vHeight;
            // One RGBA frame at the GIF's own size, four bytes per pixel.
            frameBuffer = new byte[mediaInfo.vWidth * mediaInfo.vHeight * 4];

            gifDecoder = new GifFrameCache(file, layerWidth, layerHeight, frameDurationUs);
            gifDecoder.start();//开始准备解码.
        }
        // 创建一个transform.
        transform = new LayerRenderer(drawable);
        reservedIntC = mediaInfo.getWidth();
        reservedIntD = mediaInfo.getHeight();
    }

    public GifLayer(Context context, int resId, int widthUS, int heightUS) {
        super(widthUS, heightUS, null, DrawPadUpdateMode.AUTO_FLUSH);
        drawable = new VertexBuffer(GlConstants.MATRIX_BOX);
        textureId = -1;
        // The resource is copied to a file first, and the file path is then used for MediaSource
        // and the decoder.
        filePath = AexJsonLoader.copyResourceToFile(context, resId);

        mediaInfo = new MediaSource(filePath);
        if (mediaInfo.prepare()) {
            frameDurationUs = (long) (1000 * 1000f / mediaInfo.vFrameRate);

            layerWidth = mediaInfo.vWidth;
            layerHeight = mediaInfo.vHeight;
            frameBuffer = new byte[mediaInfo.vWidth * mediaInfo.vHeight * 4];

            gifDecoder = new GifFrameCache(filePath, layerWidth, layerHeight, frameDurationUs);
            gifDecoder.start();//开始准备解码.
        }
        // 创建一个transform.
        transform = new LayerRenderer(drawable);
        reservedIntC = mediaInfo.getWidth();
        reservedIntD = mediaInfo.getHeight();
    }

    @Override
    protected final int prepare() {
        super.prepare();

        // Placement is set only when pad and layer sizes are both known; the layer starts centred
        // at its native size.
        if (padWidth > 0 && padHeight > 0 && layerWidth > 0 && layerHeight > 0) {
            MatrixUtils.setOrthographic(mvpMatrix, 0.0f, padWidth, 0.0f, padHeight);
            transform.setPosition(padWidth / 2.0f, padHeight / 2.0f);
            transform.setSize(layerWidth, layerHeight);
        }
        subLayerManager = new SubLayerManager(padWidth, padHeight,3);
        subLayerManager.setSize(layerWidth, layerHeight);//指定子画中画的文件大小

        applyPendingSettings();
        this.setIoSize(layerWidth, layerHeight);
        // Wakes any thread waiting in isReady.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean isReady() {
        synchronized (frameLock) {
            // Waits with no timeout until prepare() has run; interrupts are swallowed, so this
            // returns only once the flag is set.
            while (!frameReady) {
                try {
                    frameLock.wait();
                } catch (InterruptedException ie) {
                    // do nothing
                }
            }
        }
        return frameReady;
    }

    @Override
    public void setScale(float scale) {
        // Scales relative to the GIF's native size: 0.5 on a 400x300 GIF gives 200x150.
        setScaledValue(layerWidth * scale, layerHeight * scale);
    }

    @Override
    public void setScale(float a, float b) {
        setScaledValue(layerWidth * a, layerHeight * b);
    }


    /**
     * 设置显示的时间.
     *
     * @param startUs 显示的开始时间, 从0开始,以us为单位.(1000ms=1s=1000000us)
     * @param endUs 显示的结束时间, 以us为单位.
     */
    @Override
    public void setDisplayTimeRange(long startUs,long endUs){
        super.setDisplayTimeRange(startUs, endUs);
        // Kept here so applyAnimations can count GIF time from the start of the display range.
        this.startTimeUs=startUs;
        this.endTimeUs=endUs;
    }


    @Override
    protected final void updateFilters() {
        super.updateFilters();
        if (subLayerManager != null) {
            subLayerManager.updateFilters();
        }
    }

    @Override
    protected final void enableTransform() {
        super.enableTransform();
        if (subLayerManager != null)
            subLayerManager.enableTransform();
    }

    @Override
    protected final void disableTransform() {
        super.disableTransform();
        if (subLayerManager != null)
            subLayerManager.disableTransform();
    }


    @Override
    protected final void applyAnimations() {

        // Inclusive range; outside it nothing is read or uploaded.
        boolean bAvailable = (currentTimeUs >= startTimeUs && currentTimeUs <= endTimeUs);

        if (bAvailable && gifDecoder != null) {//在范围内,才去获取.
            long pts = currentTimeUs - startTimeUs;

            // Once decoding has finished, times past the last frame wrap to loop, e.g. last
            // 1000000 and pts 2300000 give 300000. A last pts of 0 is not wrapped.
            if (gifDecoder.isFinished() && gifDecoder.getLastPtsUs() > 0 && pts>gifDecoder.getLastPtsUs()) {
                while (pts > gifDecoder.getLastPtsUs()) {
                    pts -= gifDecoder.getLastPtsUs();
                }
            }
            // A failed read only logs; whatever frameBuffer holds is still uploaded.
            if (!gifDecoder.readFrameAt(frameBuffer, pts)) {
                LSOLog.e("gif layer get frame error . want pts: "+pts);
            }
            ByteBuffer tmp = ByteBuffer.wrap(frameBuffer);

            int width=layerWidth;
            int height=layerHeight;
            int textureID=textureId;

            int[] textures = new int[1];
            // The first upload creates the texture with linear filtering and edge clamping and
            // allocates its storage. Later frames overwrite that storage with texSubImage2D, which
            // expects the same width and height.
            if (textureID == -1) { // gen texture
                GlUtils.genTextures(1, textures, 0);

                GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
                GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE) ;
                GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

                GlUtils.texImage2D(GLES20.GL_RGBA,  width, height, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, tmp);
            } else {
                GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureID);
                GlUtils.texSubImage2D(width, height,
                        GLES20.GL_UNSIGNED_BYTE, tmp);
                textures[0]=textureID;
            }
            textureId=textures[0];
			// drawFrame runs before the base applyAnimations. The sub-layers then get both the raw
			// GIF texture and the layer's output texture.
			drawFrame(textureId);
            super.applyAnimations();
            if (subLayerManager != null)
                subLayerManager.updateTexture(textureId, getTextureId());
        }
    }

    @Override
    protected final void drawContent() {
        if (isShownNow() && transform != null) {
            if (textureId != -1) // 如果纹理错误，则渲染空白图层
                transform.draw(colorAdjuster, mvpMatrix, getTextureId());
        }
        // Sub-layers are drawn even when the main layer is not shown.
        subLayerManager.drawSubLayers();//绘制子画中画
    }


    /**
     * Returns null before prepare has created the manager and after release has dropped it.
     */
    public SubLayer addSubLayer() {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayer();
        } else {
            return null;
        }
    }
    public SubLayer addSubLayerUseMainFilter(boolean haveFilter) {
        if (subLayerManager != null) {
            return subLayerManager.addSubLayerUseMainFilter(haveFilter);
        } else {
            return null;
        }
    }

    public void removeSubLayer(SubLayer layer) {
        if (layer != null && subLayerManager != null) {
            subLayerManager.removeSubLayer(layer);
        }
    }

    public void removeAllSubLayer(){
       if(subLayerManager!=null){
           subLayerManager.removeAllSubLayer();
       }
    }

    @Override
    protected final void release() {
        super.release();
        FileUtils.deleteFile(filePath);
        // Stops background decoding and releases the sub-layers after the base release.
        if (gifDecoder != null) {
            gifDecoder.stopDecoding();
            gifDecoder = null;
        }
        if (subLayerManager != null) {
            subLayerManager.release();
            subLayerManager = null;
        }
    }


}
