/*
 * Shows a camera preview as a drawable layer and passes camera controls on to a controller object.
 * prepare() creates and starts a CameraHolder, applies the filter, and builds the CameraController
 * under controllerLock. It then sets up an orthographic matrix and a half-size layer box, and
 * finally sets previewReady and wakes isReady(), which waits up to one second for that. On each
 * frame, applyAnimations() draws the holder's current frame and gives the layer texture to the
 * sub-layer manager, and drawContent() draws that texture and then the sub-layers. The
 * camera-control methods check the controller for null while holding controllerLock, so before
 * prepare() or after release() they do nothing or return 0 or false.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 外接相机图层: 打开相机预览, 并把预览画面作为图层绘制.
 * <p>
 * 提供切换摄像头, 闪光灯, 聚焦, 缩放, 曝光等相机控制.
 */
public class ExtCameraLayer extends Layer 
{
	/**
	 * Monitor for the hand-off between prepare(), which sets previewReady and notifies, and
	 * isReady(), which waits on it.
	 */
	private Object readyLock = new Object();
	
	private final Context context;
	
	private final VertexBuffer transformState = new VertexBuffer(GlConstants.MATRIX_BOX);
	
	/**
	 * Volatile because isReady() reads it after leaving the synchronized block, and it must see
	 * the value written by the thread that ran prepare().
	 */
	private volatile boolean previewReady = false;
	
	private int textureId = 0;
	
	private LanSongFilter filter=null;
	
	
	/**
	 * Replaced by changeCamera() and cleared by release(); every write and every control-method
	 * read happens under controllerLock.
	 */
	private CameraController cameraController=null;
	private Object controllerLock=new Object();
	
	/**
	 * Created only in prepare(). Before that, the preview getters return 0 or false and
	 * setOnEXTCameraOutDrawListener() drops its listener.
	 */
	private CameraHolder cameraSource;
	
	
	/**
	 * 是否使用高分辨率(1280x720)的预览. 默认关闭.
	 */
	private boolean useSmallPreview=false;
	/**
	 * Orthographic projection over the pad in pixels, filled in by prepare().
	 */
	private float[] transformMatrix = new float[16];

	private SubLayerManager renderer;
	
	private boolean frontCamera;
	
	/**
	 * 构造函数
	 * @param context  上下文
	 * @param useFrontCamera  是否使用前置相机 ture:前置;false:后置.
	 * @param w 输出的宽度
	 * @param h 输出的高度
	 * @param filter 初始化的时候就指定滤镜,可以为null.
	 * @param mode 使用模式.
	 */
	public ExtCameraLayer(Context context, boolean useFrontCamera, int w, int h,LanSongFilter filter, DrawPadUpdateMode mode) 
	{
		super(w, h, null, mode);
		
		this.filter=filter;
		this.context = context;
		this.frontCamera = useFrontCamera;
		this.transform = new LayerRenderer(transformState);
		// The sub-layers get their real size later, in prepare(), once the layer box is known.
		this.renderer = new SubLayerManager(w, h, 2);
	}
	
	/**
	 * 是否支持前置摄像头.
	 * @return 
	 */
	public static boolean isSupportFrontCamera()
	{
		boolean ret=false;
		// Scans every camera the platform reports and stops at the first front-facing one. With
		// zero cameras, or any exception from the camera service (which is printed), the result is
		// false.
		try
		{
			// One CameraInfo is reused; getCameraInfo overwrites it for each index.
			CameraInfo cameraInfo = new CameraInfo();
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) 
			{

				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing ==  CameraInfo.CAMERA_FACING_FRONT)
				{ // 得到前置
					ret=true;
					break;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	

	/**
	 * 是否支持后置摄像头.
	 * @return
	 */
	public static boolean isSupportBackCamera()
	{
		// Same scan as isSupportFrontCamera(), matching back-facing cameras instead.
		boolean ret=false;
		try 
		{
			CameraInfo cameraInfo = new CameraInfo();
			int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++)
			{

				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing ==  CameraInfo.CAMERA_FACING_BACK) 
				{ // 得到后置
					ret=true;
					break;
				}
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 设置是否使用高分辨率的摄像头预览. 一般不需要设置.
	 * 
	 * 如果设置为true, 为高分辨率, 反之为小分辨率.
	 * @param isHighResolution
	 */
	protected final void setHighResolution(boolean isHighResolution)
	{
		useSmallPreview=isHighResolution; 
	}
	
	@Override
	protected final int prepare() 
	{
		super.prepare();
		
		// The holder must be started before the controller below is built, because the controller
		// is given the holder's camera and open state.
		cameraSource = new CameraHolder(context, frontCamera, padWidth, padHeight);
		cameraSource.start();
		
		this.setFilter(filter);	
		
		
		
		synchronized(controllerLock)
		{
			cameraController = new CameraController(context,cameraSource.getCamera(),cameraSource.isOpened());
			cameraController.setPreviewSize(padWidth, padHeight);
		}
		
		// The projection spans the pad with its origin at the bottom left, and the layer is
		// centred on the pad.
		MatrixUtils.setOrthographic(transformMatrix, 0, padWidth, 0, padHeight);
		this.transform.setPosition(padWidth / 2.0f, padHeight / 2.0f);
		
		// The layer box is half the pad on each axis; a 720x1280 pad gives 360x640. setScale()
		// multiplies this box.
		layerWidth=(padWidth / 2);
		layerHeight=(padHeight / 2);
		this.transform.setSize(layerWidth, layerHeight);
		
		applyPendingSettings();
		this.transform.setMirror(true, true);
		
		renderer.setSize(layerWidth, layerHeight);
		
		if (useSmallPreview) {
			this.setIoSize(1280, 720);
		} else {
			this.setIoSize(padWidth / 2, padHeight / 2);
		}
		// Set and notified under readyLock so that a waiting isReady() wakes at once instead of
		// after its full second. prepare() always returns 0.
		synchronized(readyLock) {
			previewReady = true;
			readyLock.notify();
		}
		return 0;
	}
	
	@Override
	protected final boolean isReady() {
		
		// 最多等待1秒, 直到prepare()完成.
		synchronized(readyLock) 
		{
			// Waits only while prepare() has not finished. A prepare() that finishes within this
			// 1000 ms wait makes it true, and a timeout or interrupt returns the current flag.
			if (!previewReady) {
				try {
					readyLock.wait(1000);
				} catch (InterruptedException e) {
				
				}
			}
		}
		
		return previewReady;
	}

	protected final boolean releaseFilterChain()
	{
		return cameraSource.isPreviewing();
	}
	
	@Override
	protected final void onAttached() {
	}
	
	/**
	 * 当外接摄像头的图像返回时.
	 * @param listener
	 */
	public void setOnEXTCameraOutDrawListener(OnEXTCameraOutDrawListener listener) 
	{
		if (cameraSource != null) 
		{
			cameraSource.setOutDrawListener(listener);
		}
	}
	
	@Override
	protected final void applyAnimations() 
	{
		// 每帧获取相机最新的纹理并绘制.
		int idx = cameraSource.getCameraId();
		
		// The same camera id goes to drawFrame() and, together with the layer texture, to the
		// sub-layer manager.
		this.drawFrame(idx);
		
		renderer.updateTexture(idx, getTextureId());
	}
	
	@Override
	protected final void drawContent()
	{
		// The main texture is drawn only while the layer is shown, but the sub-layers are drawn on
		// every call.
		if (isShownNow())
		{
			transform.draw(colorAdjuster,transformMatrix,getTextureId());
		}
		renderer.drawSubLayers();
	}
	
	private boolean paused = false;
	
	@Override
	protected final void enableTransform() 
	{
		paused = true;
	}

	@Override
	protected final void disableTransform() 
	{
		paused = false;
	}
	
	
	@Override
	protected final boolean canDraw() {
		return true;
	}

	@Override
	protected final boolean shouldDrawFrame() {
		return false;
	}
	
	@Override
	protected final void updateFilters() 
	{
		
		super.updateFilters();
		// renderer is set to null by release(), so later filter updates skip it.
		if (renderer != null) {
			renderer.updateFilters();
		}
	}
	
	
	
	/**
	 * 
	 * 摄像机是否已打开, 并进入了预览模式.
	 * @return
	 */
	public boolean isPreviewing() 
	{
		if (cameraSource != null) 
		{ 
			return cameraSource.isFlashOn();
		}
		return false;
	}
	

	public int getPreviewWidth() 
	{
		if (cameraSource != null) 
		{
			return cameraSource.getWidth();
		}
		return 0;
	}

	public int getPreviewHeight() 
	{
		if (cameraSource != null) 
		{
			return cameraSource.getHeight();
		}
		return 0;
	}

	@Override
	public void setScale(float s) 
	{
		if (this.transform != null)
		{
			
			// Scales the base box from prepare(), not the current size, so repeated calls don't
			// compound; s = 2 on a 360x640 box gives 720x1280.
			float sl = layerWidth * s;  
			float sh = layerHeight * s;
			
			this.transform.setSize(sl, sh);
		}
	}
	
	@Override
	public void setScale(float scalex,float scaley) 
	{
		if (this.transform != null)
		{
			// Each axis is scaled separately from the same base box; (2, 0.5) on 360x640 gives
			// 720x320.
			float sl = layerWidth * scalex;  
			float sh = layerHeight * scaley;
			
			this.transform.setSize(sl, sh);
		}
	}
	
	/**
	 * 摄像头是否是前置
	 * @return
	 */
	public boolean isFront() 
	{
		if (cameraSource != null) 
		{
			return cameraSource.isOpened();
		}
		return false;
	}
	
	/**
	 * 切换摄像头
	 * 
	 */
	public void changeCamera() 
	{
		synchronized(controllerLock)
		{
			// The old controller is dropped first, so if there is no holder the controller stays
			// null and every control call becomes a no-op.
			if (cameraController != null) 
			{
				cameraController = null;
			}
			
			if (cameraSource != null) 
			{
				// Preview stops, then a new controller is built from the holder's current camera
				// and given the pad size, as prepare() does.
				cameraSource.stopPreview();
				cameraController = new CameraController(context,cameraSource.getCamera(),cameraSource.isOpened());
				cameraController.setPreviewSize(padWidth, padHeight);
			}
		}
	}
	
	
	/**
	 * 摄像机是否有闪光灯
	 * @return
	 */
	public boolean flashEnable()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				return cameraController.hasFlash();
			}
			return false;
		}
	}

	/**
	 * 摄像机是否有闪光灯, 与flashEnable同义.
	 * @return
	 */
	public boolean isFlashEnable()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				return cameraController.hasFlash();
			}
			return false;
		}
	}
	

	/**
	 * 切换摄像头闪光灯
	 */
	public void changeFlash() 
	{
		synchronized(controllerLock)
		{
			if (cameraController != null) 
			{
				cameraController.toggleTorch();
			}
		}
	}
	
	/**
	 * 开启摄像头自动聚焦.
	 * @param x
	 * @param y
	 */
	public void doFocus(int x, int y) 
	{
		synchronized(controllerLock)
		{
			if (cameraController != null) 
			{
				cameraController.focusAt(x, y);
			}
		}
	}
	
	
	/**
	 * 获取当前摄像头的缩放值
	 * @return
	 */
	public int getZoom() 
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				return cameraController.getZoom();
			}
			return 0;
		}
	}
	
	/**
	 * 设置当前摄像头的缩放值
	 * @param percent
	 */
	public void setZoom(int percent) 
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				cameraController.setZoom(percent);
			}
		}
	}

	/**
	 * 当前摄像头是否支持聚焦
	 * @return
	 */
	public boolean supportFocus() 
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				return cameraController.supportsFocusArea();
			}
			return false;
		}
	}
	
	/**
	 * 当前摄像头是否支持缩放
	 * @return
	 */
	public boolean isZoomSupported() 
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				return cameraController.isZoomSupported2();
			}
			return false;
		}
	}
	
	/**
	 * 增加曝光. 美颜的增强亮度调节. 
	 * 每点击一次,就增加曝光.
	 */
	public void adjustExposureHigh()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				cameraController.increaseExposure();
			}
		}

	}
	
	/**
	 * 降低曝光. 美颜的降低亮度调节. 
	 * 每点击一次,就降低曝光.
	 */
	public void adjustExposureLow()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				cameraController.decreaseExposure();
			}
		}
	}
	
	/**
	 * 重置美颜的亮度到正常程度. 
	 */
	public void resetExposureValue()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				cameraController.resetExposure();
			}
		}
	}
	
	
	/**
	 * 获取摄像头支持的最小曝光值.
	 * @return
	 */
	public int getMinExposure()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				return cameraController.getMinExposure();
			}
			return 0;
		}
	}
	/**
	 * 获取摄像头支持的最大曝光值.
	 * @return
	 */
	public int getMaxExposure()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null)
			{
				return cameraController.getMaxExposure();
			}
			return 0;
		}
	}
	/**
	 * 设置当前的曝光值 .
	 * @param value 摄像头返回的正常曝光值. 可以通过getMinExposure和getMaxExposure来获取合适的值.
	 */
	public void setExposureValue(int value) 
	{
		synchronized(controllerLock)
		{
			if (cameraController != null) 
			{
				cameraController.setExposure(value);
			}
		}
	}
	
	
	/** 美颜的亮度调节.  美颜的增强亮度调节. */
	public void adjustBeautyHigh()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null) 
			{
				cameraController.increaseExposureLimited();
			}
		}
	}
	/** 美颜的亮度调节.  美颜的降低亮度调节.  */
	public void adjustBeautyLow()
	{
		synchronized(controllerLock)
		{
			if (cameraController != null) 
			{
				cameraController.decreaseExposureLimited();
			}
		}
	}
	/** 美颜的亮度调节.  这是设置亮度值.  美颜的亮度调节.*/
	public void setBeautyBrightness(int value) 
	{
		synchronized(controllerLock)
		{
			if (cameraController != null) 
			{
				cameraController.setExposure(value);
			}
		}
	}
	
	public Camera getCamera()
	{
		synchronized(controllerLock)
		{
			// Returns null before prepare() and after release().
			if( cameraSource !=null)
			{
				return cameraSource.getCamera();
			}
		}
		
		return null;
	}
	
	
	@Override
	protected final void release() {
		super.release();
		
		// Everything is cleared under controllerLock, so a control method waiting on the lock
		// afterwards finds the controller null and does nothing.
		synchronized(controllerLock)
		{
			if (cameraSource != null) 
			{
				cameraSource.release();
				cameraSource = null;
			}
			if(cameraController !=null)
			{
				cameraController=null;
			}
			if (renderer != null) 
			{
				renderer.release();
				renderer = null;
			}
		}
		
		LSOLog.d("ExtCameraLayer  released...");
	}
}
