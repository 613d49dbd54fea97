/*
 * Applies user camera controls to an already opened Camera: torch on or off, tap-to-focus with a
 * matching metering area, and clamped zoom. configureDisplay must run before focusAt, because it
 * builds the FocusAreaCalculator that focusAt reads. That calculator is built from the preview
 * size, the facing and the angle between the sensor and the current screen rotation. Each control
 * reads the current Camera.Parameters, changes one setting, writes them back and catches any
 * failure, so a failed call leaves the fields as they were.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public final class CameraController2
{
  private Context context;
  private Camera camera;
  private boolean torchOn = false;
  private int zoom;
  private FocusAreaCalculator focusHelper;
  private boolean focusing = false;
  private boolean frontFacing = false;
  private int minExposureCompensation;
  private int maxExposureCompensation;

  static
  {
    new Matrix();
  }

  /**
   * Reads the exposure compensation range once. If the camera is null or getParameters throws,
   * both bounds stay 0.
   */
  public CameraController2(Context context, Camera camera, boolean frontFacing)
  {
    
    this.camera = camera;
    this.frontFacing = frontFacing;
    this.context = context;
    
    if(this.camera!=null){
    
    	try {
    		Camera.Parameters parameters = this.camera.getParameters();
    		this.minExposureCompensation = parameters.getMinExposureCompensation();
    		this.maxExposureCompensation = parameters.getMaxExposureCompensation();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
  }
  
  public final void configureDisplay(int previewWidth, int previewHeight)
  {
    // The camera id comes from facing alone: 1 for front and 0 for back.
    int cameraId = this.frontFacing?1:0;
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int degrees = 0;
    switch (((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
    case Surface.ROTATION_0:
      degrees = 0;
      break;
    case Surface.ROTATION_90:
      degrees = 90;
      break;
    case Surface.ROTATION_180:
      degrees = 180;
      break;
    case Surface.ROTATION_270:
      degrees = 270;
    }    
    int orientation;
    // The front camera angle is mirrored. With a sensor orientation of 270 and a screen rotation
    // of 90, (270 + 90) % 360 = 0, 360 - 0 = 360, and 360 % 360 = 0. A back camera at 90 with
    // rotation 0 gives (360 + 90) % 360 = 90.
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      orientation = (360 - (info.orientation + degrees) % 360) % 360;
    else {
      orientation = (360 + (info.orientation - degrees)) % 360;
    }
    // The calculator keeps the preview size, facing and orientation so that later touch points can
    // be mapped to camera areas.
    this.focusHelper = new FocusAreaCalculator(previewWidth, previewHeight, this.frontFacing, orientation);
    
  }

  /**
   * Flips between the "off" and "torch" flash modes. torchOn changes only after setParameters
   * succeeds, so an unsupported mode, a mode that is already set, or an exception leaves the flag
   * unchanged.
   */
  protected final void toggleTorch()
  {
    if (this.torchOn)
    {
    	if (camera != null)
    	{
    		
    		try {
    			Camera.Parameters parameters = this.camera.getParameters();

    			if (parameters == null)
    			{
    				return;
    			}
    			
    			List<String> flashModes = parameters.getSupportedFlashModes();

    			String flashMode = parameters.getFlashMode();

    			if (flashModes == null)
    				return;
    			
    			// Parameters are written only when the mode is not already off and the device
    			// lists "off" as supported.
    			if ((!"off".equals(flashMode)) && (flashModes.contains("off")))
    			{
    				parameters.setFlashMode("off");
    				this.camera.setParameters(parameters);
    				this.torchOn = false;
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			LSOLog.e("camera  turn light off error", e);
                return;
    	    }
       }
      
    }
    else
    {
    	if (camera != null)
      {
    		
      try
      {
    	  Camera.Parameters parameters = this.camera.getParameters();
    	  List flashModes = parameters.getSupportedFlashModes();

          if (flashModes == null) {
            return;
          }
  
          // The same guard applies to turning the torch on: the mode must not already be "torch"
          // and "torch" must be supported.
          if ((!"torch".equals(parameters.getFlashMode())) && (flashModes.contains("torch"))){
        	  parameters.setFlashMode("torch");
              this.camera.setParameters(parameters);
              this.torchOn = true;
          }
      }      
      catch (Exception e)
      {
        e.printStackTrace();
        return;
       }
    }
  }
  }

  /**
   * Sets focus and metering areas from the calculator's mapping of (x, y) and resets exposure
   * compensation to 0. It does not start an autofocus cycle itself. If configureDisplay was never
   * called, the resulting exception is caught and only logged.
   */
  public final void focusAt(int x, int y)
  {
    if (this.camera != null)
    {
      try
      {
        Camera.Parameters parameters = this.camera.getParameters();
        parameters.setFocusAreas(this.focusHelper.getFocusAreas(x, y));
        parameters.setMeteringAreas(this.focusHelper.getMeteringAreas(x, y));
        parameters.setExposureCompensation(0); //增加自动曝光方式。

        this.camera.setParameters(parameters);
        this.focusing = false;
        return;
      }
      catch (Exception e)
      {
        LSOLog.e("doFocus  error!!!");
        return;
      }
    }
    
    
    
    // Reached only when no camera is held.
    LSOLog.i("camera do focus...ERROR..." + this.camera + " isFocusing:false");
    

    
  }



  public final int getZoom()
  {
    return this.zoom;
  }

  /**
   * Clamps the request to the range 0 to maxZoom; with maxZoom 30, a request of 45 becomes 30 and
   * -3 becomes 0. The cached zoom changes only if the device supports zoom and setParameters
   * succeeds.
   */
  public final void setZoom(int zoom)
  {
    if (this.camera != null)
    {
      try
      {
        Camera.Parameters parameters = this.camera.getParameters();
        if ((parameters != null) && (parameters.isZoomSupported()))
        {
          int maxZoom = parameters.getMaxZoom();
          if (zoom > maxZoom)
            zoom = maxZoom;
          if (zoom < 0)
            zoom = 0;
          
          parameters.setExposureCompensation(0);
          parameters.setZoom(zoom);
          this.camera.setParameters(parameters);
          this.zoom = zoom;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return;
      }
    }
  }
  
  
  
  /**
   * Only drops the reference. Afterwards toggleTorch, focusAt and setZoom do nothing because each
   * one checks for a null camera.
   */
  public final void release()
  {
    this.camera = null;
  }
}
