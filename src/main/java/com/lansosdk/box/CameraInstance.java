/*
 * Opens a camera through CameraHelper, picks a preview size from the requested dimensions and
 * RearCameraLayer.sizeType, and streams its YUV preview frames (a full-size Y plane followed by a
 * half-size chroma plane) into a YuvTextureRenderer that draws into an offscreen FrameBuffer3.
 * onPreviewFrame runs on the camera callback side and copies each frame into previewData under
 * frameLock, then sets frameReady. drawFrame, on the GL thread, takes that data under the same
 * lock, uploads the planes, draws, and returns the result of the buffer's unbind. The constructor
 * opens and configures the camera, and start must run on the GL thread before drawFrame. pause,
 * resume and switchCamera release and reopen the camera while reusing the renderer objects.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraInstance
  implements Camera.PreviewCallback
{
  private Object stateLock = new Object();
  /**
   * Offscreen target created in start at the preview size. drawFrame needs it, so start must come
   * first.
   */
  private FrameBuffer3 previewRenderer = null;
  private boolean paused = false;

  private int previewWidth;
  private int previewHeight;
  private int wantWidth;
  private int wantHeight;
  
  
  private int programId = 0;
  private Camera camera;
  private YuvTextureRenderer frameProcessor;
  private Camera.Size frameProcessorSize = null;
  private int extraTextureId = -1;
  private SurfaceTexture previewTexture = null;

  /**
   * Set true by startPreviewing and false whenever the camera is released.
   */
  private AtomicBoolean previewing = new AtomicBoolean(false);
  private Thread workerThread = null;

  /**
   * Frame rate requested by the constructor, resume and reopenCamera. It falls back to 25 when the
   * camera does not list it.
   */
  public static int previewFrameRate = 25;

  private int[] textureIdArray = new int[1];

  private int cameraFacing = 0;
  private int displayOrientation;
  /**
   * True from reopenCamera until the first frame of the new camera arrives. In between, drawFrame
   * neither uploads nor draws.
   */
  private boolean switching = false;
  private FrameListener frameCallback;
  private Context context;

  private byte[] yBuffer;
  private byte[] uvBuffer;
  
  /**
   * Counts frames since the last preview start, capped at 50. It is reset by startPreviewing,
   * switchCamera and release.
   */
  private int framesReceived;
  /**
   * Full-screen quad as a four-vertex triangle strip in clip space. It is 8 floats, which is why
   * the direct buffers below take 32 bytes.
   */
  private static float[] VERTEX_COORDS = { -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F };

  private final FloatBuffer vertexBuffer;
  private final FloatBuffer textureBuffer;
  /**
   * Latest frame, written by onPreviewFrame and read by drawFrame. Both touch it only while
   * holding frameLock.
   */
  private byte[] previewData = null;
  private Camera.Size previewSize = null;
  
  private AtomicBoolean frameReady;
  private Object frameLock;

  /**
   * The front camera is used only when it is both requested and supported; otherwise back (0). The
   * camera is opened and configured here, so previewWidth and previewHeight are known before
   * start.
   */
  public CameraInstance(Context context, boolean useFront,int wantW,int wantH)
  {
	  this.frameReady = new AtomicBoolean(false);
	  this.frameLock = new Object();
	  this.framesReceived = 0;
	  
	  this.context=context;
	  this.vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	  this.vertexBuffer.put(VERTEX_COORDS).position(0);

	  this.textureBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	  
	  if ((useFront) && (CameraLayer.isSupportFrontCamera()))
	     this.cameraFacing = 1;
	  else
	     this.cameraFacing = 0;

	     this.frameCallback = null;
	     
	     this.displayOrientation = CameraHelper.getDisplayOrientation(this.context, this.cameraFacing);
	     
	     this.camera = CameraHelper.openCamera(this.cameraFacing);
	     
	     this.wantWidth = wantW;
	     this.wantHeight = wantH;
	     configureCamera(CameraInstance.previewFrameRate);
  }

  public final int getPreviewWidth()
  {
	    return this.previewWidth;
  }
  
  public final int getPreviewHeight()
  {
    return this.previewHeight;
  }

  /**
   * sideA ends as the shorter requested side and sideB as the longer, because camera sizes are
   * listed landscape. A 720 by 1280 request swaps to sideA 720 and sideB 1280, and sideB is then
   * compared with each size's width.
   */
  private void configureCamera(int frameRate){
	  int sideA=this.wantHeight, sideB=this.wantWidth;
	  
	  Camera.Parameters parameters = this.camera.getParameters();

	     
	  List<String> focusModes = parameters.getSupportedFocusModes();
      if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
      {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      // Uses the requested rate if the camera lists it, otherwise 25. A non-positive request also
      // gives 25.
      if(frameRate>0){
    	if(parameters.getSupportedPreviewFrameRates().contains(frameRate)){
    		parameters.setPreviewFrameRate(frameRate);
    	}else{
     	    parameters.setPreviewFrameRate(25);
    	}
      }else{
    	  parameters.setPreviewFrameRate(25);
      }
      
      if( sideA >  sideB){
    	  int temp = sideA;
    	  sideA = sideB;
    	  sideB = temp;
      }
     
      List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
      
      try{
          
          // The 1080P rule tries, in order: 1920x1080 when the long side is at least 1920; then
          // 1280x720; then a size of the same aspect no wider than sideB; then the first size
          // fitting within sideB by sideA.
          if(RearCameraLayer.sizeType == LSOCameraSizeType.TYPE_1080P ){
        	  
        	  Camera.Size  findSize=null;
        	  
        	  if ((previewSizes != null) && (!previewSizes.isEmpty())) {
        		    float f = (float) sideA / sideB;
                    
        		    if(sideB>=1920){
              	      for(Camera.Size size:previewSizes){
          	              if((size.width==1920)&&(size.height==1080)){
          	            	  findSize=size;
          	            	  break;
          	              }
          	          }
                     }
                    if(findSize==null){
                    	for(Camera.Size size:previewSizes){
                    		if((size.width==1280)&&(size.height==720)){
                    			findSize=size;
                    			break;
                             }
                    	 }
                    }
                      
                     if(findSize==null){
                    	 for(Camera.Size size:previewSizes){
                    		   float f2=(float) size.height/size.width;
                    		   // Exact float comparison. 1080/1920 and 720/1280 both give 0.5625,
                    		   // so common 16:9 sizes match. The loop has no break, so the last
                    		   // matching size in the list wins.
                    		   if(f2==f){
                    			   if(sideB>=size.width){
                                	     findSize=size;
                    			   }
                               }
                    	 }
                     } // 试图寻找类似比例的视频源进行设置。
                      
                     if(findSize==null){
                       for(Camera.Size size:previewSizes){
                    	   if((size.width<=sideB)&&(size.height<=sideA)){
                    		   findSize =size;
                    		   break;
                    	   }
                       }
                     }
        	  }
        	  
            	  // Supported preview sizes are used as candidates for the preview size, so a size
            	  // found here is one the camera lists for preview.
            	  this.previewSize=findSize; 
            	  
          }else if(RearCameraLayer.sizeType == LSOCameraSizeType.TYPE_720P){
        	  
        	  // The 720P rule is shared with the exception path below.
        	  this.previewSize = selectPreviewSize(sideB, sideA, previewSizes);

          }else if(RearCameraLayer.sizeType == LSOCameraSizeType.TYPE_640P){
        	  // The 640P rule tries 640x480 first, then the last same-aspect size no wider than
        	  // both sideB and 640, then the first size within the bounds whose width is at most
        	  // 640.
        	  Camera.Size  findSize=null;
        	  
        	  if ((previewSizes != null) && (!previewSizes.isEmpty())) {
        		    float f = (float) sideA / sideB;  
        		    
        		    for(Camera.Size size:previewSizes){
          	             if((size.width==640)&&(size.height==480)){
          	            	  findSize=size;
          	            	  break;
          	             }
          	        }

        		    if(findSize==null){
                       for(Camera.Size size:previewSizes){
               		      float f2=(float) size.height/size.width;
               		      if(f2==f){
               			    if((sideB>=size.width)&&(size.width<=640)){
            	                  findSize=size;
            	               }
               		       }
                      }
                    }

                    if(findSize==null){
                   	  for(Camera.Size size:previewSizes){
                  	      if((size.width<=sideB)&&(size.height<=sideA)){
                  		         if(size.width<=640){
                  		        	findSize =size;
                  		        	break;
                  		         }
                  	      }
                       }
                    }
        	  }
        	     this.previewSize=findSize;
          }
          
    	  // When no rule found a size, 1280x720 is forced if listed. With a sizeType other than
    	  // the three above, previewSize keeps its earlier value, which is null on the first call.
    	  if(this.previewSize==null){
      	   for (Camera.Size size : previewSizes) {
       		   if ((size.width == 1280) && (size.height == 720))
       		    {
       			   this.previewSize=size;

       			   LSOLog.d("force camera size is 720P.");
       			   break;
       		    }
       		}
      	}
          
      	  
      	if(this.previewSize!=null){
             LSOLog.d("get camera use size:"+previewSize.width+" x "+previewSize.height+" wantWidth"+sideB+" wantHeight "+sideA+" model:"+Build.MODEL);
      	}else{
      		LSOLog.d("find camera  size is error. return null");
      	}

      	// Preview dimensions and the camera setting change only for a positive size. Otherwise
      	// previewWidth and previewHeight keep their old values, 0 on the first call.
      	if((this.previewSize!=null)&&(this.previewSize.width>0)&&(this.previewSize.height>0)){
            	this.previewWidth=previewSize.width;
            	this.previewHeight=previewSize.height;
            	parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
            	this.camera.setParameters(parameters);
        } 
      
      }catch(Exception e){
    	   // Any failure above, including setParameters rejecting the size, is retried once with
    	   // the 720P rule. selectPreviewSize returns null for a null or empty list, and then
    	   // nothing is applied.
    	   LSOLog.d("switch to select camera 720P size....");
    	   this.previewSize = selectPreviewSize(sideB, sideA, previewSizes);
           if((this.previewSize!=null)&&(this.previewSize.width>0)&&(this.previewSize.height>0)){
          	this.previewWidth=previewSize.width;
          	this.previewHeight=previewSize.height;
          	parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
          	this.camera.setParameters(parameters);
           } 
           return;
      }
      return;
  }
  
  /**
   * Must run on the GL thread because it creates GL textures and the framebuffer. The order
   * matters: the frame processor first, then the SurfaceTexture the camera outputs to, then a
   * FrameBuffer3 sized by configureCamera, and last the preview. Failures are printed and not
   * rethrown.
   */
  protected final void start()
  {
	try {
		setupFrameProcessor(this.cameraFacing);
	} catch (Exception e) {
		e.printStackTrace();
	}
    
    GlUtils.genTextures(1, this.textureIdArray, 0);
    this.previewTexture = new SurfaceTexture(this.textureIdArray[0]);
    this.previewTexture.setOnFrameAvailableListener(new FrameListener3(this));

    this.programId = HardwareInfo.getCodecLevel();
    
    try{
        this.previewRenderer = new FrameBuffer3(this.previewWidth,this.previewHeight);
        startPreviewing();
    }catch(Exception e){
    	e.printStackTrace();
    }
    
  }
  
  protected final boolean isFrontCamera()
  {
    return this.cameraFacing != 0;
  }

  public final boolean isPreviewing()
  {
    return this.previewing.get();
  }
 
  
  /**
   * True after more than 15 frames since the last preview start, which at 25 fps is about 0.6 s.
   */
  protected final boolean isReady()
  {
    if (this.framesReceived > 15) {
      return true;
    }
    return false;
  }

  /**
   * Holding frameLock stops onPreviewFrame from replacing previewData in the middle of a copy. The
   * Y plane is the first w*h bytes and the chroma plane the next w*h/2; for 1280x720 that is
   * 921600 and 460800 bytes. Clearing frameReady prevents uploading the same frame twice, while
   * the last uploaded planes are still drawn on every call.
   */
  protected final int drawFrame()
  {
    if (!this.switching)
    {
    	  synchronized (this.frameLock) {
              if (this.frameReady.get())
              {
                if((this.frameProcessor != null)&&(this.previewData!=null)){
                    System.arraycopy(this.previewData, 0, this.yBuffer, 0, this.yBuffer.length);
                    System.arraycopy(this.previewData, this.previewWidth * this.previewHeight, this.uvBuffer, 0, this.uvBuffer.length);
    	            this.frameProcessor.uploadUvPlane(this.uvBuffer);
    	            this.frameProcessor.uploadYPlane(this.yBuffer);
                }
                this.frameReady.set(false);
              }
           } 
    	
      this.previewRenderer.bind();
      if (this.frameProcessor != null)
        this.frameProcessor.draw();
      GlUtils.glUseProgram(0);
    }
    return this.previewRenderer.unbind();
  }

  /**
   * Toggles facing and reopens the camera. Back-to-front happens only when a front camera is
   * supported. Resetting the counter keeps isReady false until the new camera delivers frames.
   */
  protected final void switchCamera()
  {
    if (this.cameraFacing == 0)
    {
      if (CameraLayer.isSupportFrontCamera())
      {
        this.framesReceived = 0;
        this.cameraFacing = 1;
        reopenCamera();
      }
      else
      {
        LSOLog.w("not support front camera. no work");
      }

    }
    else
    {
      this.framesReceived = 0;
      this.cameraFacing = 0;
      reopenCamera();
    }
   }

    /**
     * Acts only when preview is running and not already paused. The frame processor and offscreen
     * buffer are kept, so resume only has to reopen the camera.
     */
    public final void pause()
    {
    	if((this.paused==false)&&(this.previewing.get()==true)){
             releaseCamera();
             this.previewing.set(false);
             this.paused=true;
      
          this.extraTextureId = -1;
    	}
    	
    }

    /**
     * Returns true when not paused or already previewing. Returns false only if the camera cannot
     * be opened, and paused has already been cleared by then. Configuration errors are printed but
     * still return true.
     */
    public final boolean resume()
    {
    	if(this.paused==false)
    	{
    		return true;
    	}
        
    	this.paused=false;
    	
        if(this.previewing.get()==false){
         
        	  this.displayOrientation = CameraHelper.getDisplayOrientation(this.context, this.cameraFacing);
             
    	      if(this.camera==null){
    	    	   this.camera = CameraHelper.openCamera(this.cameraFacing);
    	      }
    	      
    	      if(this.camera!=null){ 
                  try {
            	      configureCamera(CameraInstance.previewFrameRate);
            	      setupFrameProcessor(this.cameraFacing);
                      startPreviewing();
                  } catch (Exception e) {
                      e.printStackTrace();
                  } 
    	    	 return true;
    	      }else{
    	    	  return false;
    	      }
        }else{
    	    return true;
        } 
    }

    public final boolean isPaused()
    {
        return this.paused;
    }

    private void reopenCamera()
    {
      // Set before the release so that drawFrame stops touching the processor until onPreviewFrame
      // from the new camera clears it.
      this.switching = true;
      // The current camera is released before another one is opened through CameraHelper. This
      // also clears paused so that later pause calls work.
      releaseCamera();
      
      this.paused = false;
      
      this.extraTextureId = -1;
      
      this.displayOrientation = CameraHelper.getDisplayOrientation(this.context, this.cameraFacing);
      
      if(this.camera==null){
          this.camera = CameraHelper.openCamera(this.cameraFacing);
      }
      
      try {
        configureCamera(CameraInstance.previewFrameRate);
        setupFrameProcessor(this.cameraFacing);
        startPreviewing();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    /**
     * CameraHelper.releaseCamera takes no argument and acts on the camera CameraHelper holds; the
     * local reference is then dropped so that resume and reopenCamera open a new one.
     */
    private void releaseCamera()
    {
      if (this.camera != null)
      {
        CameraHelper.releaseCamera();
        this.camera = null;
        LSOLog.d("CameraInstance  released...");
      }
      this.previewing.set(false);
    }
    
   
    /**
     * The counter is capped at 50 so it cannot overflow during a long preview. The first frame
     * after a switch clears switching. The size is read from the camera's current parameters, with
     * the cached size as a fallback.
     */
    public final void onPreviewFrame(byte[] data, Camera camera)
    {
      this.framesReceived += 1;
      if (this.framesReceived > 50)
        this.framesReceived = 50;
      this.switching = false;

      int width = this.previewWidth;
      int height = this.previewHeight;
      try
      {
        Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
      }catch(Exception e){
    	    e.printStackTrace();
    	    width = this.previewWidth;
    	    height=this.previewHeight;
      }
      
      synchronized (this.frameLock) {
        // YUV 4:2:0 frame length: 1280x720 gives 1382400 bytes.
        int i = width * height * 3 / 2;
        // Buffers are sized from the first frame, and sized again when a camera of another size
        // starts sending frames.
        if ((this.previewData == null) || (this.previewData.length != i))
        {
          this.previewData = new byte[i];
          TimeUtil.fillChromaGray(previewData, width, height);
          
          this.yBuffer = new byte[width * height];
          this.uvBuffer = new byte[width * height / 2];
          
          this.previewWidth = width;
          this.previewHeight = height;
        }

        // Copies exactly i bytes of the incoming frame into the shared buffer before marking it
        // ready.
        TimeUtil.safeArrayCopy(data, 0, previewData, 0, i);
        this.frameReady.set(true);
      }
    }

    protected final Camera getCamera()
    {
      return this.camera;
    }
    
    private void setupFrameProcessor(int cameraFacing) throws Exception {
    	
    	// The renderer is built from previewSize, and built again when a camera of another size
    	// starts; otherwise later calls only change rotation, 90 for back and 270 mirrored for front.
    	if((this.previewSize!=null)&&((this.frameProcessor==null)||(!this.previewSize.equals(this.frameProcessorSize)))){
    		 this.frameProcessorSize=this.previewSize;
    		 if (cameraFacing == 0)
    			 this.frameProcessor = new YuvTextureRenderer(this.context, this.previewSize.width, this.previewSize.height, 90, false);
    		 else
    			 this.frameProcessor = new YuvTextureRenderer(this.context, this.previewSize.width, this.previewSize.height, 270, true);
    		 return;
    	}
    	     if (cameraFacing == 0)
    	         this.frameProcessor.setRotation(90, false);
    	     else
    	    	 this.frameProcessor.setRotation(270, true);
    }

	/**
	 * The SurfaceTexture from start must already exist. The output texture and the callback are
	 * attached before preview starts, so no frame is missed. Failures propagate to the caller.
	 */
	private void startPreviewing() throws Exception {
	   this.camera.setPreviewTexture(this.previewTexture);
	   this.camera.setPreviewCallback(this);
	   CameraHelper.startPreview();
	   this.previewing.set(true);
	   this.framesReceived = 0;
   }
  
   /**
    * width is the long side and height the short side. The rule prefers 1280x720; then the last
    * same-aspect size no wider than width or 1280; then the first size within both bounds and at
    * most 640 wide. For example, a request of 1920 by 1080 with no 1280x720 listed gives f =
    * 0.5625, which skips 1920x1080 (wider than 1280) and picks 960x540 if listed.
    */
   private static Size selectPreviewSize(int width, int height, List<Size> sizes)
   {
     Size selected = null;
     if ((sizes == null) || (sizes.isEmpty())) {
       return selected;
     }

     float f = (float) height / width;
     for (Size size : sizes)
     {
       if ((size.width == 1280) && (size.height == 720))
       {
         selected = size;
         break;
       }
     }

     if (selected == null)
     {
       for (Size size : sizes)
       {
         if (((float) size.height / size.width == f) && (width >= size.width) && (size.width <= 1280)) {
           selected = size;
         }
       }
     }
     if (selected == null)
     {
       for (Size size : sizes)
       {
         if ((size.width <= width) && (size.height <= height) && (size.width <= 640)) {
           selected = size;
           break;
         }
       }
     }

     return selected;
   }

  
  /**
   * Releases the camera, the offscreen buffer and any extra texture, then resets paused and the
   * frame counter, so a later resume call returns true without reopening.
   */
  protected final void release()
  {
    releaseCamera();
    if (this.previewRenderer != null)
    {
      this.previewRenderer.release();
      this.previewRenderer = null;
    }
    if (this.extraTextureId != -1)
    {
      GlUtils.deleteTextures(1, new int[] { this.extraTextureId });
    }
    this.extraTextureId = -1;
    this.paused = false;
    this.framesReceived = 0;
  }
}
