/*
 * Opens an Android camera, picks a preview size and frame rate, and turns each preview callback
 * into texture output. onPreviewFrame copies each YUV 4:2:0 frame into previewData under dataLock
 * and raises dataReady. renderFrame then splits that copy into a Y buffer and a chroma buffer,
 * uploads both to the YUV renderer and draws into an offscreen frame buffer whose texture it
 * returns. setup needs a current GL context and must run before rendering, because it creates the
 * SurfaceTexture and frame buffer and starts the preview. switchCamera, pause and resume release
 * and reopen the camera; switching and warmupCount hold back drawing until new frames arrive.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 摄像头实例, 打开相机并把预览回调的YUV数据渲染到纹理中.
 */
public final class CameraInstance3 implements PreviewCallback {

	/**
	 * The four x,y corners of the full clip-space square: 8 floats, matching the 32 bytes (8 x 4)
	 * allocated for each direct buffer.
	 */
	private static float[] VERTEX_COORDS = new float[] { -1, -1, 1, -1, -1, 1, 1, 1, };

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer textureBuffer;
	private final Object mLock = new Object();

	protected int previewWidth, previewHeight;
	private int orientation;// 前后摄像头的旋转角度.
	/**
	 * -1 means there is no texture to delete; destroy deletes it only when it is set.
	 */
	private int pendingTextureId = -1;
	private SurfaceTexture surfaceTexture = null;
	
	// 期望的宽度和高度.
	private int wantWidth, wantHeight;
	/**
	 * 0 is the same value as CAMERA_FACING_BACK, and isFrontCamera treats any other value as
	 * front.
	 */
	private int cameraFacing = 0;// CAMERA_FACING_BACK;
									// 要打开哪个摄像头, 默认是后置摄像头
	private static int defaultFrameRate = 25;// 默认的预览帧率为25帧/秒
	private Camera camera;
	/**
	 * Set by startCameraPreview and cleared by releaseCamera; pause acts only while it is true.
	 */
	private AtomicBoolean previewing = new AtomicBoolean(false);
	private Context context;
	
	private YuvTextureRenderer frameWriter;
	private Size frameWriterSize = null;
	private FrameBuffer3 textureRenderer = null;
	/**
	 * Set by restart and cleared by the next onPreviewFrame, then read in renderFrame, which may
	 * run on another thread; hence volatile.
	 */
	private volatile boolean switching = false;
	/**
	 * Scratch planes for renderFrame: Y holds width*height bytes and chroma half that. They are
	 * reallocated together with previewData.
	 */
	private byte[] yBuffer,uvBuffer;
	/**
	 * Capped at 50 by onPreviewFrame, and reset on each switch and each preview start.
	 */
	private int previewFrameCount = 0;

	private int[] textureIds = new int[1];
	FrameListener listener;
	private float[] transformMatrix = new float[16];
	
	/**
	 * Raised by FrameAvailableListener2 and cleared by updateTexture once the texture image is
	 * latched.
	 */
	AtomicBoolean frameAvailable = new AtomicBoolean(false);
	// 是否有新的数据了.
	private AtomicBoolean dataReady = new AtomicBoolean(false);
	private Object dataLock = new Object();

	/**
	 * restart sets this to 0, so the first ten renderFrame calls after a switch draw nothing.
	 * setup and resume set it to 20, so drawing starts on the first call.
	 */
	private int warmupCount=0;  //超过10以后才开始渲染预览数据.

	
	private boolean paused = false; // 是否已经暂停了.
	// 预览回调数据的拷贝.
	private byte[] previewData = null;
	private Size previewSize = null; // 预览的相机尺寸
	
	
	/**
	 * Opens the camera and sets its size and frame rate at once, but creates no GL objects; setup
	 * does that later with a GL context current.
	 */
	public CameraInstance3(Context context, FrameListener listener, boolean useFront, int wantWidth, int wantHeight) {
		this.context = context;
		vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(VERTEX_COORDS).position(0);
		textureBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Asking for the front camera falls back to the back camera when the device has no front
		// camera.
		if (useFront && CameraLayer.isSupportFrontCamera()) {
			cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		this.listener = listener;
		orientation = CameraHelper.getDisplayOrientation(this.context, cameraFacing);
		camera = CameraHelper.openCamera(cameraFacing);
		this.wantWidth = wantWidth;
		this.wantHeight = wantHeight;
		configureCamera(defaultFrameRate);
	}

	/**
	 * 预览的宽度
	 * 
	 * @return the preview width
	 */
	public final int getPreviewWidth() {
		return previewWidth;
	}

	/**
	 * @return the preview height
	 */
	public final int getPreviewHeight() {
		return previewHeight;
	}
	/**
	 * 配置Camera参数, 自动选择合适的尺寸, 设置预览帧率, 支持时设置连续对焦.
	 * 
	 * @param frameRate
	 *            帧率
	 */
	private void configureCamera(int frameRate) {
		final Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous-picture focus is set only when the device lists it; otherwise the current
		// focus mode is kept.
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		

		// 如果传入的,指定帧率有效.直接设置进去.如果无效.则设置为默认的25fps
		if ((frameRate > 0) && parameters.getSupportedPreviewFrameRates().contains(frameRate)) {
			parameters.setPreviewFrameRate(frameRate);
		} else {
			parameters.setPreviewFrameRate(25);
		}
		
		
		
		int tempWidth =this.wantWidth ;
		int tempHeight =this.wantHeight;
		// 计算相机的应该输出的尺寸.
		// 当目标高度 大于目标宽度的时候, 相机需要横过来
		// 先把 tempWidth 和 tempHeight更改过来.
		if(this.wantHeight>this.wantWidth){
			tempWidth =this.wantHeight;
			tempHeight =this.wantWidth;
		}
		
        // The candidate list comes from the supported preview sizes, as the chosen one is applied
        // as the preview size.
        List<Camera.Size> supportedPreviewSizes = parameters .getSupportedPreviewSizes();
        try{
            // The global size type chooses the picker; any other type leaves previewSize as it was
            // from the previous call.
            if(RearCameraLayer.sizeType==LSOCameraSizeType.TYPE_1080P){
                previewSize=TimeUtil.pickPreviewSize(tempWidth,tempHeight,supportedPreviewSizes);
            }
            else if(RearCameraLayer.sizeType==LSOCameraSizeType.TYPE_720P){
                previewSize=TimeUtil.pickSmallPreviewSize(tempWidth,tempHeight,supportedPreviewSizes);
            }
            else if(RearCameraLayer.sizeType==LSOCameraSizeType.TYPE_640P){
                previewSize=TimeUtil.pickTinyPreviewSize(tempWidth,tempHeight,supportedPreviewSizes);
            }
            
            // If the picker returned nothing, use exactly 1280x720 when the device lists that
            // size.
            if(previewSize == null){
                for (Size size : supportedPreviewSizes) {
                  if(size.width == 1280&& size.height == 720){
                     previewSize = size;
                     LSOLog.d("force camera size is 720P.");
                      break;
                  }
                }
            }
            if(previewSize!=null){
            	LSOLog.d("get camera use size:"+previewSize.width+" x "+previewSize.height+" wantWidth"+tempWidth+" wantHeight "+tempHeight+" model:"+Build.MODEL);
            }else{
            	LSOLog.d("find camera  size is error. return null");
            }
           
            // Only a positive size is applied; otherwise the camera parameters and
            // previewWidth/previewHeight keep their old values.
            if(previewSize!=null && previewSize.width>0 &&previewSize.height>0)
    		{
            	previewWidth=previewSize.width;
        		previewHeight=previewSize.height;
        		
    			parameters.setPreviewSize(previewSize.width, previewSize.height);
    			camera.setParameters(parameters);
    		}
          
        }catch(Exception e)
		{
        	// Any exception during selection or setParameters leads to one retry with the small
        	// picker; an exception here goes to the caller.
        	LSOLog.d("switch to select camera 720P size....");
            previewSize=TimeUtil.pickSmallPreviewSize(tempWidth,tempHeight,supportedPreviewSizes);
            
            if(previewSize!=null && previewSize.width>0 &&previewSize.height>0)
			{
            	previewWidth=previewSize.width;
        		previewHeight=previewSize.height;
        		
    			parameters.setPreviewSize(previewSize.width, previewSize.height);
    			camera.setParameters(parameters);
			}
		}
	}

	/**
	 * 当有新的数据的时候,把数据刷新到GPU中.
	 */
	public final void updateTexture() {
		// Only latches a new image when the frame listener flagged one, and refreshes the
		// transform matrix in the same step.
		if (surfaceTexture != null && frameAvailable.get()) {
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(transformMatrix);
			frameAvailable.set(false);
		}
	}

	protected final void setup() {
		try {
			// A renderer failure is only logged; the texture, SurfaceTexture and frame buffer are
			// still created.
			setupRenderer(cameraFacing);
		} catch (Exception e) {
			e.printStackTrace();
		}

		GlUtils.genTextures(1, textureIds, 0);
		// The camera streams into this texture, and its frame listener also wakes the render
		// thread.
		surfaceTexture = new SurfaceTexture(textureIds[0]);
		surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener2(this));

		try {
			// The frame buffer takes the size chosen by configureCamera in the constructor.
			this.textureRenderer = new FrameBuffer3(previewWidth, previewHeight);
			warmupCount = 20;
			startCameraPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final boolean isFrontCamera() {
		return cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * 如果相机正在预览 变为true
	 * 
	 * @return
	 */
	public final boolean isPreviewing() {
		return previewing.get();
	}
	
	protected final int renderFrame() {
        
		// Counts calls; drawing needs the count above 10 (see warmupCount).
		warmupCount++;
		if(switching==false){  //正在切换摄像头的时候,不需要渲染画面.
		    if(warmupCount > 10){
		    	  // Clamped at 20 so the count stays small over a long session.
		    	  if(warmupCount > 20){
		    		  warmupCount=20;
		    	  }
		          // Holding dataLock stops onPreviewFrame from reallocating or overwriting
		          // previewData while it is being split.
		          synchronized(dataLock) {
		              if (dataReady.get()) {
		                 if(frameWriter!=null  && previewData!=null){
		                	 // previewData is the Y plane followed by chroma: at 1280x720, 921600
		                	 // Y bytes are copied, then 460800 chroma bytes starting at offset
		                	 // 921600.
		                	 System.arraycopy(previewData,0,yBuffer,0,yBuffer.length);
		                	 System.arraycopy(previewData,previewWidth*previewHeight,uvBuffer,0,uvBuffer.length);
		                	 
		                     frameWriter.uploadUvPlane(uvBuffer);
		                     frameWriter.uploadYPlane(yBuffer);
		                 }
		                 // Cleared even without a writer, so the same frame is never uploaded
		                 // twice.
		                 dataReady.set(false);
		              }	                  
		          }
		          // Draws into the offscreen frame buffer, then binding framebuffer 0 restores the
		          // default target for whatever draws next.
		          textureRenderer.bind();
				  frameWriter.draw();
		          
		          GlUtils.bindFramebuffer(0);
		    }
		}
		// The frame buffer texture is returned even when nothing was drawn, so callers keep the
		// previous image during warm-up or a switch.
		return textureRenderer.getTextureId();
	}
	
	
	/**
	 * 切换摄像头.
	 */
	protected final void switchCamera() {
		// Toggles between the back and front cameras. A switch to front logs a warning and does
		// nothing when the front camera is unsupported; only an actual change restarts the camera.
		if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			if (CameraLayer.isSupportFrontCamera()) {
				previewFrameCount = 0;
				cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
				restart();
			} else {
				LSOLog.w("not support front camera. no work");
			}
		} else {
			previewFrameCount = 0;
			cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
			restart();
		}
	}

	public final void pause() {
		// Repeated calls do nothing; only a running preview gets released.
		if (!paused && previewing.get()) {
			releaseCamera();
			paused = true;
			pendingTextureId = -1;
		}
	}

	/**
	 * 重新开始. 当暂停以后. 当程序需要继续,需要相机时,调用
	 * 
	 * @return
	 */
	public final boolean resume() {
		// Returns false only when the camera cannot be reopened. Setup exceptions are logged, and
		// the method still returns true.
		if (paused == false) {
			return true;
		}
		paused = false;
		if (previewing.get() == false) {// 如果还没有开始预览,则打开.
			orientation = CameraHelper.getDisplayOrientation(context, cameraFacing);
			if (camera == null) {
				camera = CameraHelper.openCamera(cameraFacing);
			}
			if (camera != null) {
				try {
					warmupCount=20;
					configureCamera(defaultFrameRate); // 其中设置了previewWidth/previewHeight
					setupRenderer(cameraFacing);
					startCameraPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return false;
			}
		}
		return true;
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * 重新打开相机.
	 */
	private void restart() {
		// switching stops renderFrame from drawing until the new camera's first preview frame
		// arrives, and warmupCount 0 then holds drawing for ten more calls.
		switching = true;
		releaseCamera();
		paused = false;
		pendingTextureId = -1;
		orientation = CameraHelper.getDisplayOrientation(context, cameraFacing);
		// releaseCamera has just cleared camera, so a camera is always opened here for the new
		// facing.
		if (camera == null) {
			camera = CameraHelper.openCamera(cameraFacing);
		}
		try {
			warmupCount=0;
			configureCamera(defaultFrameRate); // 其中设置了previewWidth/previewHeight
			setupRenderer(cameraFacing);
			startCameraPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			CameraHelper.releaseCamera();
			camera = null;
			LSOLog.d("CameraInstance  released...");
		}
		// previewing is cleared even when no camera was open.
		previewing.set(false);
	}

	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		previewFrameCount++;
		if(previewFrameCount>50){
			previewFrameCount=50;
		}
		// The first frame after a restart ends the switch, which lets renderFrame draw again.
		switching = false;
		
		// The frame size comes from the camera's actual parameters; the stored size is used if
		// reading them fails.
		int tempw=previewWidth;
		int temph=previewHeight;
		
		try {
			Camera.Parameters p = camera.getParameters();
			Camera.Size s = p.getPreviewSize();
			tempw=s.width;
			temph=s.height;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 4:2:0 frame size: 1280x720 gives 921600 + 460800 = 1382400 bytes.
		int length=tempw*temph*3/2;

		
		synchronized(dataLock) {
			// Buffers are allocated from the first frame's size, and again when a later camera
			// uses another size.
			if(previewData==null || previewData.length!=length){
				previewData = new byte[length];
				TimeUtil.fillChromaGray(previewData,tempw,temph);
				
				yBuffer =new byte[tempw*temph];
				uvBuffer =new byte[tempw*temph/2];
				previewWidth=tempw;
				previewHeight=temph;
			}
			// The frame is copied while the lock is held, and dataReady tells renderFrame that
			// fresh data is waiting.
			TimeUtil.safeArrayCopy(data, 0, previewData, 0,length);
            dataReady.set(true);
        }    
		
		
		if(listener !=null)  //触发Egl线程去渲染画面.
			listener.onLayerUpdate(null, 0);
	}

	protected final Camera getCamera() {
		return camera;
	}

	/**
	 * 建立YUV渲染器, 或按前后摄像头更换其旋转角度和镜像.
	 * 
	 * @param facing
	 * @throws Exception
	 */
	private void setupRenderer(int facing) throws Exception {
		// The renderer is built from the preview size, and built again when a camera of another
		// size starts; otherwise later calls only change rotation and mirroring. If previewSize
		// and frameWriter are both null, the else branch throws.
		if (previewSize!=null && (frameWriter == null || !previewSize.equals(frameWriterSize))) {
			frameWriterSize=previewSize;
			if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				frameWriter = new YuvTextureRenderer(context,previewSize.width,previewSize.height,  90, false);
			} else {
				frameWriter = new YuvTextureRenderer(context,previewSize.width,previewSize.height,  270, true);
			}
		}else{
			//如果已经存在,则更换一下旋转角度和镜像.
			if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				frameWriter.setRotation(90, false);
			} else {
				frameWriter.setRotation(270, true);
			}
		}
	}

	private void startCameraPreview() throws Exception {
		// Needs the SurfaceTexture from setup; each frame goes to both the texture and
		// onPreviewFrame.
		camera.setPreviewTexture(surfaceTexture);
		camera.setPreviewCallback(this);
		CameraHelper.startPreview();
		previewing.set(true);
		previewFrameCount = 0;
	}

	/**
	 * Needs a current GL context, because it deletes the frame buffer and textures.
	 */
	protected final void destroy() {
		releaseCamera();
		if (textureRenderer != null) {
			textureRenderer.release();
			textureRenderer = null;
		}
		if (pendingTextureId != -1) {
			int[] texs = new int[1];
			texs[0] = pendingTextureId;
			GlUtils.deleteTextures(1, texs);
		}
		pendingTextureId = -1;
		paused = false;
		previewFrameCount = 0;
	}

}
