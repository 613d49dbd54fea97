/*
 * Shows a live camera preview as a layer on the pad, with optional sub-layers and a swipe-style
 * filter slide drawn over it. The constructor only builds a CameraHolder and two layer managers.
 * prepare starts the camera, builds a CameraController, gives the layer half the pad size and sets
 * previewReady, which isReady waits for. Each frame, applyAnimations passes the camera id to
 * drawFrame and both managers, and drawContent draws the main texture and then the sub-layers and
 * slide layers. Flash, zoom, focus and exposure calls go through cameraHelper under helperLock,
 * and release clears the camera under that same lock.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Camera;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.List;

/**
 * 前后摄像头的图层,调用相机纹理,支持隐藏不进行绘制.
 */
public class CameraLayer extends Layer
{
    /**
     * Passed to the CameraHolder and to every CameraController this layer builds.
     */
    public Context mContext;

    /**
     * Set from the second argument of setOrientation. prepare reads it once to choose a fixed
     * 1280x720 I/O size.
     */
    private boolean fullScreen=false;

    /**
     * Owns the camera. release sets it to null, which is why the public getters check it first.
     */
    private CameraHolder cameraManager;
    /**
     * Built in prepare and rebuilt in changeCamera. Every read and write of it happens inside
     * helperLock, so camera controls from other threads see either a whole controller or null.
     */
    private CameraController cameraHelper=null;
    /**
     * Vertex data for the main LayerRenderer that the constructor creates.
     */
    private final VertexBuffer matrixHolder = new VertexBuffer(GlConstants.MATRIX_BOX);
    /**
     * Orthographic projection filled in prepare, so the main layer is drawn in pad pixel
     * coordinates.
     */
    private float[] transformMatrix = new float[16];

    /**
     * Written at the end of prepare and read by isReady. It is volatile so the read after the wait
     * sees the write.
     */
    private volatile boolean previewReady = false;

    /**
     * Monitor that pairs the notify in prepare with the timed wait in isReady.
     */
    private Object cameraLock = new Object();

    private Object helperLock=new Object();

    /**
     * Applied through setFilter in prepare, not in the constructor.
     */
    private LanSongFilter mainFilter=null;

    /**
     * Switched by enableTransform and disableTransform. drawContent uses it to pick its branch.
     */
    private boolean offscreenMode = false;


    /**
     * 是否支持前置摄像头
     * @return 返回true表示支持
     */
    public static boolean isSupportFrontCamera() {

        // Reuses one CameraInfo and returns on the first front-facing index. Any exception from
        // the camera service is printed and counts as no support.
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // Also reached when getNumberOfCameras reports zero cameras.
        return false;

    }

    /**
     * 是否支持后置摄像头
     * @return   返回true表示支持
     */
    public static boolean isSupportBackCamera() {
        // Same scan as isSupportFrontCamera, but it looks for a back-facing camera.
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return true;
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Nothing is opened here: the camera starts in prepare. The managers get the full pad size,
     * and prepare later resizes them to the layer size.
     */
    protected CameraLayer(Context ctx,boolean cameraFacing,
                          int width, int height,LanSongFilter filter, DrawPadUpdateMode renderMode)
    {
        super(width,height, null, renderMode);

        this.mainFilter=filter;

        mContext=ctx;
        transform=new LayerRenderer(matrixHolder);
        cameraManager = new CameraHolder(ctx,cameraFacing,width, height);

        subLayerManager = new SubLayerManager(width,height, 2);
        slideManager = new LayerManager3(width,height);
    }


    /**
     * The angle goes to cameraManager.setFrameRate and mirrored is stored as fullScreen. Call it
     * before prepare, since fullScreen is only read there.
     */
    protected final void setOrientation(int angle, boolean mirrored)
    {
        cameraManager.setFrameRate(angle);
        fullScreen=mirrored;
    }

    @Override
    protected final int prepare()
    {
        super.prepare();

        // The camera is started before the controller is built, so the controller wraps the camera
        // object that getCamera returns after start.
        cameraManager.start();
        setFilter(mainFilter);
        synchronized (helperLock)
        {
            cameraHelper = new CameraController(mContext,cameraManager.getCamera(),cameraManager.isOpened());
            cameraHelper.setPreviewSize(padWidth,padHeight);
        }
        // The projection spans the whole pad, and the layer is centred with half the pad size. For
        // example, a 720x1280 pad gives a 360x640 layer centred at (360, 640).
        MatrixUtils.setOrthographic(transformMatrix, 0F, padWidth, 0F, padHeight);
        transform.setPosition(padWidth / 2.0F, padHeight / 2.0F);
        layerWidth = padWidth / 2;
        layerHeight = padHeight / 2;
        transform.setSize(layerWidth, layerHeight);

        applyPendingSettings();

        // The managers are resized to the new layer size so sub-layers and slide overlays match
        // the main layer.
        subLayerManager.setSize(layerWidth,layerHeight);
        slideManager.setSize(layerWidth,layerHeight);

        // When fullScreen, the I/O size is fixed at 1280x720 regardless of pad size. Otherwise it
        // follows the half-pad layer size.
        if(fullScreen)
        {
            setIoSize(1280,720);
        }else{
            setIoSize(padWidth / 2, padHeight / 2);
        }

        // The flag is set and one waiter is notified under cameraLock, so a thread blocked in
        // isReady wakes at once instead of waiting out its timeout.
        synchronized (cameraLock)
        {
            previewReady = true;
            cameraLock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean isReady()
    {
        // If the flag is not yet set, this waits at most 1000 ms for prepare to set it. It returns
        // true only if prepare has set the flag. An interrupt ends the wait early and is ignored.
        synchronized (cameraLock)
        {
            try
            {
                if (!previewReady)
                    cameraLock.wait(1000);
            } catch (InterruptedException e)
            {
            }
        }
        return previewReady;
    }

    @Override
    protected final void onAttached()
    {
    }

    /**
     * 实时变换的图层!!
     */
    @Override
    protected final void applyAnimations()
    {
        // The camera id from cameraManager is used as the texture index for drawFrame and the
        // slide manager. Sub-layers receive both this index and the layer's own texture id.
        int texIndex = cameraManager.getCameraId();
        drawFrame(texIndex);

        subLayerManager.updateTexture(texIndex,getTextureId());
        slideManager.setTextureIndex(texIndex);
    }

    /**
     * Reads cameraManager directly, so it works only between construction and release.
     */
    protected final boolean releaseFilterChain()
    {
        return cameraManager.isPreviewing();
    }

    /**
     * Like releaseFilterChain, this needs cameraManager to be non-null.
     */
    protected final boolean isSizeUnset()
    {
        return cameraManager.isStopped();
    }


    @Override
    protected final void drawContent()
    {
        // In offscreen mode, mirroring is turned off and both managers flush their layers.
        // Otherwise the transform is reset and the managers release their renderers.
        if (offscreenMode)
        {
            transform.setMirror(false,false);
            subLayerManager.flushLayers();
            slideManager.flushLayers();
        } else
        {
            transform.reset();
            subLayerManager.releaseRenderers();
            slideManager.releaseRenderers();
        }

        // Only the main texture depends on the layer being shown. Sub-layers and slide layers are
        // still drawn after it, so they stay on top.
        if (isShownNow())
        {
            int texIndex = getTextureId();
            transform.draw(colorAdjuster,transformMatrix, texIndex);
        }
        subLayerManager.drawSubLayers();
        slideManager.drawLayers();
    }

    @Override
    protected final boolean canDraw()
    {
        return true;
    }

    @Override
    protected final boolean shouldDrawFrame()
    {
        return false;
    }

    /**
     * The new mode takes effect at the next drawContent.
     */
    @Override
    protected final void enableTransform()
    {
        offscreenMode = true;
    }

    @Override
    protected final void disableTransform()
    {
        offscreenMode = false;
    }

    @Override
    protected final void updateFilters()
    {
        // The base filters update first, then each manager runs its queued changes. The null check
        // matters because release sets subLayerManager to null.
        super.updateFilters();
        if (subLayerManager != null)
        {
            subLayerManager.processQueues();
        }
        if(slideManager!=null)
        {
            slideManager.processQueues();
        }
    }

    public void startPreview()
    {
    }
    public void stopPreview()
    {
    }
    /**
     * The result is cameraManager.isFlashOn(). It is false once release has cleared cameraManager.
     */
    public boolean isPreviewing()
    {
        if (cameraManager != null)
        {
            return cameraManager.isFlashOn();
        } else
        {
            return false;
        }
    }
    /**
     * Returns 0 once release has cleared cameraManager. The same holds for getPreviewHeight.
     */
    public int getPreviewWidth()
    {
        if (cameraManager != null)
        {
            return cameraManager.getWidth();
        } else
        {
            return 0;
        }
    }
    public int getPreviewHeight()
    {
        if (cameraManager != null)
        {
            return cameraManager.getHeight();
        } else
        {
            return 0;
        }
    }
    /**
     * release nulls and releases subLayerManager but leaves slideManager in place.
     */
    private SubLayerManager subLayerManager;
    private LayerManager3 slideManager;

    /**
     * Returns null after release, so callers must handle a missing sub-layer.
     */
    public SubLayer addSubLayer()
    {
        if(cameraManager!=null && subLayerManager!=null)
        {
            return subLayerManager.addSubLayer();
        }else{
            return null;
        }
    }
    /**
     * The mirror flag is passed unchanged to the manager.
     */
    public SubLayer addSubLayerShareMainFilter(boolean withSameMirrorMode)
    {
        if(cameraManager!=null && subLayerManager!=null)
        {
            return subLayerManager.addSubLayerUseMainFilter(withSameMirrorMode);
        }else{
            return null;
        }
    }
    /**
     * A null sub-layer, or a call after release, is ignored.
     */
    public void removeSubLayer(SubLayer subLayer)
    {
        if(subLayer!=null && subLayerManager!=null)
        {
            subLayerManager.removeSubLayer(subLayer);
        }
    }
    public void removeAllSubLayer()
    {
        if(subLayerManager!=null)
        {
            subLayerManager.removeAllSubLayer();
        }
    }

    /**
     * Scaling is relative to the layer size set in prepare, and layerWidth and layerHeight are not
     * changed, so repeated calls do not compound. With a 360x640 layer, a scale of 2 gives
     * 720x640x... rather, a size of 720x1280, which fills a 720x1280 pad.
     */
    @Override
    public void setScale(float scale)
    {
        if (transform != null)
        {
            float w = layerWidth * scale;
            float h = layerHeight * scale;
            transform.setSize(w, h);
        }
    }

    @Override
    public void setScale(float scaleX, float scaleY)
    {
        if (transform != null)
        {
            float w = layerWidth * scaleX;
            float h = layerHeight * scaleY;
            transform.setSize(w, h);
        }
    }

    /**
     * The result is cameraManager.isOpened(), the same flag that is passed to each
     * CameraController.
     */
    public boolean isFront()
    {
        if(cameraManager!=null)
        {
            return cameraManager.isOpened();
        }else{
            return false;
        }
    }

    /**
     * Under helperLock, the old controller is dropped, the preview is stopped, and a new
     * controller is built around whatever camera cameraManager now holds. After release,
     * cameraHelper stays null and the controls below do nothing.
     */
    public void changeCamera()
    {
        synchronized (helperLock)
        {
            if (cameraHelper != null)
            {
                cameraHelper=null;
            }

            if (cameraManager != null)
            {
                cameraManager.stopPreview();
                cameraHelper = new CameraController(mContext,cameraManager.getCamera(),cameraManager.isOpened());
                if(cameraHelper!=null)
                {
                    cameraHelper.setPreviewSize(padWidth,padHeight);
                }

            }
        }
    }

    /**
     * Returns false when there is no controller, that is, before prepare or after release.
     * isFlashEnable below does the same.
     */
    public boolean flashEnable()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                return cameraHelper.hasFlash();
            }else{
                return false;
            }
        }
    }

    public boolean isFlashEnable()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                return cameraHelper.hasFlash();
            }else{
                return false;
            }
        }
    }
    /**
     * Switches the torch through the controller. It does nothing when there is no controller.
     */
    public void changeFlash()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.toggleTorch();
            }
        }
    }

    /**
     * x and y are passed unchanged to focusAt, so their coordinate space is whatever the
     * controller uses.
     */
    public void doFocus(int x, int y)
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.focusAt(x,y);
            }
        }
    }

    /**
     * Returns 0 when there is no controller, which looks the same as a real zoom level of 0.
     */
    public int getZoom()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                return cameraHelper.getZoom();
            }else{
                return 0;
            }
        }
    }


    /**
     * The level is passed on without a range check.
     */
    public void setZoom(int level)
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.setZoom(level);
            }
        }
    }


    public boolean supportFocus()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                return cameraHelper.supportsFocusArea();
            }else{
                return false;
            }
        }
    }

    public boolean isZoomSupported()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                return cameraHelper.isZoomSupported2();
            }else{
                return false;
            }
        }
    }

    /**
     * Moves exposure one step up through the controller. The next two methods step it down and
     * reset it.
     */
    public void adjustExposureHigh()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.increaseExposure();
            }
        }
    }
    public void adjustExposureLow()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.decreaseExposure();
            }
        }
    }
    public void resetExposureValue()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.resetExposure();
            }
        }
    }

    /**
     * Returns 0 without a controller, and so does getMaxExposure. A 0..0 range therefore also
     * means there is no camera control.
     */
    public int getMinExposure()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                return cameraHelper.getMinExposure();
            }else{
                return 0;
            }
        }
    }

    public int getMaxExposure()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                return cameraHelper.getMaxExposure();
            }else{
                return 0;
            }
        }
    }

    public void setExposureValue(int value)
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.setExposure(value);
            }
        }
    }

    /**
     * These use the limited exposure steps of the controller, unlike adjustExposureHigh and
     * adjustExposureLow.
     */
    public void adjustBeautyHigh()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.increaseExposureLimited();
            }
        }
    }
    public void adjustBeautyLow()
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.decreaseExposureLimited();
            }
        }
    }

    /**
     * Calls the same controller method as setExposureValue.
     */
    public void setBeautyBrightness(int value)
    {
        synchronized (helperLock)
        {
            if(cameraHelper!=null)
            {
                cameraHelper.setExposure(value);
            }
        }
    }


    /**
     * 获取camera的java对象,注意:最好只是用于取数据而不是设置数据.否则会影响到本功能
     * @return  返回camera对象
     */
    public Camera getCamera(){

        // Reading cameraManager under helperLock means this call cannot overlap with release
        // setting it to null.
        synchronized (helperLock){
            if(cameraManager!=null){
                return cameraManager.getCamera();
            }else{
                return null;
            }
        }
    }

    @Override
    protected final void release()
    {
        // Base resources go first. Then, under helperLock, the camera and sub-layers are released
        // and the references set to null, so later control calls find null and do nothing.
        super.release();

        synchronized (helperLock)
        {
            if (cameraManager != null)
            {
                cameraManager.release();
                cameraManager = null;
            }
            if(cameraHelper!=null){
                cameraHelper=null;
            }
            if(subLayerManager!=null)
            {
                subLayerManager.release();
                subLayerManager=null;
            }
        }

        LSOLog.d("CameraLayer  released...");
    }

    /**
     * The caller's list is kept by reference, not copied. slideIndex is -1 when no filter has been
     * chosen. rightSlide and leftSlide are overlay layers that exist only while a slide is in
     * progress.
     */
    private List<LanSongFilter> slideFilters;
    private int slideIndex = -1;
    private ShaderLayer2 rightSlide, leftSlide;

    /**
     * A null or empty list clears the list stored before, which is also the caller's own list. The
     * index goes back to -1 in every case.
     */
    public void setSlideFilterArray(List<LanSongFilter> slide)
    {
        if (slide != null && slide.size() > 0)
        {
            slideFilters = slide;
        } else
        {
            if (slideFilters != null)
            {
                slideFilters.clear();
            }
        }
        slideIndex = -1;
    }

    public boolean isSlideFilterEnable()
    {
        if (slideFilters != null && slideFilters.size() > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The first call creates the right overlay with the same size and position as this layer.
     * Creating it steps slideIndex back one place to get its filter. Later calls only move the
     * visible edge. offsetX outside 0..1 is ignored, and 0.3 gives a rectangle of (0, 0.3, 0, 1).
     */
    public void slideFilterToRight(float offsetX)
    {
        if (slideFilters != null)
        {
            if (rightSlide == null)
            {
                rightSlide = slideManager.addLayer(new VertexBuffer(GlConstants.MATRIX_BOX));
                rightSlide.setScaledValue(getLayerWidth(),getLayerHeight());
                rightSlide.setPosition(getPositionX(), getPositionY());
                rightSlide.switchFilterTo(previousSlideFilter());
            }
            if (rightSlide != null)
            {
                if(offsetX>=0 && offsetX<=1.0f)
                {
                    rightSlide.setVisibleRect(0.0f,offsetX,0.0f,1.0f);
                }
            }
        }
    }

    /**
     * Mirrors slideFilterToRight, but the overlay's filter comes from stepping slideIndex forward.
     * The visible rectangle starts at offsetX, so 0.3 gives (0.3, 1, 0, 1).
     */
    public void slideFilterToLeft(float offsetX)
    {
        if (slideFilters != null)
        {
            if (leftSlide == null)
            {
                leftSlide = slideManager.addLayer(new VertexBuffer(GlConstants.MATRIX_BOX));
                leftSlide.setScaledValue(getLayerWidth(),getLayerHeight());
                leftSlide.setPosition(getPositionX(), getPositionY());
                leftSlide.switchFilterTo(ensureIoSize());
            }
            if (leftSlide != null && offsetX>=0 && offsetX<=1.0f)
            {
                leftSlide.setVisibleRect(offsetX, 1f,0.0f,1.0f);
            }
        }
    }

    /**
     * Undoes the index step made when an overlay was created: a right overlay had stepped back, so
     * this steps forward, and otherwise it steps back. Both overlays are then removed and cleared.
     */
    public void cancelSlideFilter()
    {
        if (rightSlide != null)
        {
            ensureIoSize();
        } else
        {
            previousSlideFilter();
        }
        slideManager.removeLayer(rightSlide);
        slideManager.removeLayer(leftSlide);
        rightSlide = null;
        leftSlide = null;
    }

    /**
     * Applies the filter at slideIndex to the main layer and removes the overlays. It needs
     * slideFilters to be set and a slide to have moved slideIndex off -1, because get(-1) throws.
     */
    public LanSongFilter didSlideFilter()
    {
        LanSongFilter filter = slideFilters.get(slideIndex);
            switchFilterTo(filter);

        slideManager.removeLayer(rightSlide);
        slideManager.removeLayer(leftSlide);
        leftSlide = null;
        rightSlide = null;

        return filter;
    }

    /**
     * Steps slideIndex forward and wraps to 0. With 3 filters, 2 becomes 0, and -1 becomes 0. It
     * returns null if the list is null or empty.
     */
    private LanSongFilter ensureIoSize()
    {
        LanSongFilter filter = null;
        if (slideFilters != null && slideFilters.size() > 0)
        {
            slideIndex++;
            if (slideIndex > slideFilters.size() - 1 || slideIndex < 0)
            {
                slideIndex = 0;
            }
            filter = slideFilters.get(slideIndex);
        }
        return filter;
    }

    /**
     * Steps slideIndex back and wraps to the last entry. With 3 filters, -1 becomes 2 and 0
     * becomes 2. It returns null if the list is null or empty.
     */
    private LanSongFilter previousSlideFilter()
    {
        LanSongFilter filter = null;
        if (slideFilters != null && slideFilters.size() > 0)
        {
            slideIndex--;
            if (slideIndex > slideFilters.size() - 1 || slideIndex < 0)
            {
                slideIndex = slideFilters.size() - 1;
            }
            filter = slideFilters.get(slideIndex);
        }
        return filter;
    }
}
