package com.lansosdk.box;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.WindowManager;

import java.util.List;

/**
 * Holds a Camera supplied by the caller for torch, focus and zoom; release only drops the
 * reference and does not close the camera.
 */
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

  public CameraController2(Context paramContext, Camera paramCamera, boolean paramBoolean)
  {
    
    this.camera = paramCamera;
    this.frontFacing = paramBoolean;
    this.context = paramContext;
    
    if(this.camera!=null){
    
    	try {
    		Camera.Parameters localParameters = this.camera.getParameters();
    		// The exposure bounds stay 0 if the camera is null or getParameters throws.
    		this.minExposureCompensation = localParameters.getMinExposureCompensation();
    		this.maxExposureCompensation = localParameters.getMaxExposureCompensation();
    	} catch (Exception localException) {
    		localException.printStackTrace();
    	}
    }
  }
  
  public final void configureDisplay(int paramInt1, int paramInt2)
  {
    // The facing flag is used directly as the camera id, so this assumes id 0 is back and id 1 is
    // front.
    int i = this.frontFacing?1:0;
    Context localContext = this.context;
    int j = i;
    Camera.CameraInfo localCameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(j, localCameraInfo);
    int k = 0;
    switch (((WindowManager)localContext.getSystemService("window")).getDefaultDisplay().getRotation()) {
    case 0:
      k = 0;
      break;
    case 1:
      k = 90;
      break;
    case 2:
      k = 180;
      break;
    case 3:
      k = 270;
    }    
    int m;
    // For front cameras the sum is mirrored, so orientation 270 with rotation 90 gives (360 - 0) %
    // 360 = 0; for back cameras orientation 90 with rotation 90 gives 0.
    if (localCameraInfo.facing == 1)
      m = (360 - (localCameraInfo.orientation + k) % 360) % 360;
    else {
      m = (360 + (localCameraInfo.orientation - k)) % 360;
    }
    // focusAt depends on this helper, so configureDisplay must run before the first focusAt call.
    this.focusHelper = new FocusAreaCalculator(paramInt1, paramInt2, this.frontFacing, m);
    
  }

  protected final void toggleTorch()
  {
    if (this.torchOn)
    {
    	if (camera != null)
    	{
    		
    		try {
    			Camera.Parameters localParameters = this.camera.getParameters();

    			if (localParameters == null)
    			{
    				return;
    			}
    			
    			List<String> localList = localParameters.getSupportedFlashModes();

    			String localObject = localParameters.getFlashMode();

    			if (localList == null)
    				return;
    			
    			// Flash is only switched off when it is not off already and the device lists
    			// "off"; otherwise torchOn stays true.
    			if ((!"off".equals(localObject)) && (localList.contains("off")))
    			{
    				localParameters.setFlashMode("off");
    				this.camera.setParameters(localParameters);
    				this.torchOn = false;
    			}
    		}
    		catch (Exception localException2)
    		{
    			localException2.printStackTrace();
    			LSOLog.e("camera  turn light off error", localException2);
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
    	  Camera.Parameters localParameters = this.camera.getParameters();
    	  List localList = localParameters.getSupportedFlashModes();

          if (localList == null) {
            return;
          }
  
          // torchOn only becomes true once "torch" was actually applied; a device without torch
          // leaves it false.
          if ((!"torch".equals(localParameters.getFlashMode())) && (localList.contains("torch"))){
        	  localParameters.setFlashMode("torch");
              this.camera.setParameters(localParameters);
              this.torchOn = true;
          }
      }      
      catch (Exception localException1)
      {
        localException1.printStackTrace();
        return;
       }
    }
  }
  }

  public final void focusAt(int paramInt1, int paramInt2)
  {
    if (this.camera != null)
    {
      try
      {
        Camera.Parameters localParameters = this.camera.getParameters();
        localParameters.setFocusAreas(this.focusHelper.getFocusAreas(paramInt1, paramInt2));
        localParameters.setMeteringAreas(this.focusHelper.getMeteringAreas(paramInt1, paramInt2));
        localParameters.setExposureCompensation(0); //增加自动曝光方式。

        this.camera.setParameters(localParameters);
        // focusing is cleared and never set in this class.
        this.focusing = false;
        return;
      }
      catch (Exception localException1)
      {
        LSOLog.e("doFocus  error!!!");
        return;
      }
    }
    
    
    
    LSOLog.i("camera do focus...ERROR..." + this.camera + " isFocusing:false");
    

    
  }



  public final int getZoom()
  {
    return this.zoom;
  }

  public final void setZoom(int paramInt)
  {
    if (this.camera != null)
    {
      try
      {
        Camera.Parameters localParameters = this.camera.getParameters();
        if ((localParameters != null) && (localParameters.isZoomSupported()))
        {
          int i = localParameters.getMaxZoom();
          // The requested zoom is clamped into 0..getMaxZoom before it is applied; zoom only
          // changes after setParameters succeeds.
          if (paramInt > i)
            paramInt = i;
          if (paramInt < 0)
            paramInt = 0;
          
          localParameters.setExposureCompensation(0);
          localParameters.setZoom(paramInt);
          this.camera.setParameters(localParameters);
          this.zoom = paramInt;
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        return;
      }
    }
  }
  
  
  
  public final void release()
  {
    this.camera = null;
  }
}
