/*
 * Contract for a layer drawn onto a shared canvas, as FilterSprite implements it and
 * MediaPoolPictureExecute uses it. The pool's render thread calls init and setViewPort, then draw
 * for each frame and release on removal, while other threads may block in waitInit until init has
 * run. The other methods cover transforms, visibility and frame readiness.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;

/**
 * @hide 将要绘制到画布中的纹理对象类
 *
 */
public interface ISprite {
	
	/** The default zoom percent. */
	public static final int DEFAULT_ZOOM_PERCENT = 0;

	/** The default scale percent. */
	public static final int DEFAULT_SCALE_PERCENT = 100;

	public static final float  DEFAULT_ROTATE_PERCENT=0.0f;

	/**
	 * Values accepted by setVisibility; FilterSprite maps any other value to VISIBLE.
	 */
	public static final int VISIBLE = 0x00000000;
    public static final int INVISIBLE = 0x00000004;
	
	public abstract int init();
	
	public abstract void setWillRelease();
	public abstract boolean isWillRelease();
	
	/**
	 * @param visibility 设置可见性, VISIBLE 或 INVISIBLE
	 */
	public abstract void setVisibility(int visibility); 
	public abstract int getVisibility();
	
	public abstract void setLogID(String logid);
	public abstract String getLogID();
	
	 /**
	  * getWidth and getHeight 获取宽 高
	  * @return 
	  */
	public abstract int getWidth();
	
	public abstract int getHeight();
	
	/**
	 * setViewPort
	 * @param width  设置画布的大小
	 * @param height
	 */
	public abstract void setViewPort(int width,int height);
	
	public abstract  void waitInit();
	
	public abstract void release();
	
    public void setScale(int percent);
	
	public  float getScaleX();
	
	public  float getScaleY();
	
	public void setRotate(float rotate);
	
	public  float getRotation();
	
	public void setPosition(float x, float y);
	
	public  float getPositionX();
	
	public  float getPositionY();
	
	public abstract void setAlphaPercent(int alpha);
	
	public abstract void setRedPercent(int r);
	
	public abstract void setGreenPercent(int g);
	
	public abstract void setBluePercent(int b);
	
	public abstract void updateTexImage();
	
	public abstract boolean isAvailable();
	
	public abstract SurfaceTexture getVideoTexture();
	
	public abstract void draw();
	
	/**
	 * FilterSprite waits at most 500 ms and returns false on timeout or interrupt.
	 */
	public abstract boolean awaitFrameAvailable() ;
	
	public abstract boolean getFrameAvailable();

}
