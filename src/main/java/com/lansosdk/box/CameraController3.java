/*
 * Wraps one camera session object and forwards preview start, frame rendering, pause and resume,
 * camera switching and release to it. The session is built in the constructor from the facing
 * choice and the wanted size. release sets it to null, after which most queries return fixed
 * fallback values instead of reaching the session. renderFrame and switchCamera hold the same
 * lock, so a switch cannot run in the middle of a draw.
 */
package com.lansosdk.box;

import android.content.Context;
import android.hardware.Camera;

/**
 * 摄像控制类, 把调用转交给内部的摄像头实例.
 */
public final class CameraController3 {

	private final Context context;
	private int previewWidth,previewHeight;
    private boolean useFrontCamera=false;   //是否前置摄像头.
	/**
	 * Taken only by renderFrame and switchCamera; pause, resume and release run without it.
	 */
	private Object lock = new Object(); //处理切换摄像头进出的问题.
	/**
	 * 摄像头实例, 处理摄像头的预览数据.
	 */
	private CameraInstance session;

	/**
	 * 开启前后置摄像头.
	 * @param c 上下文
	 * @param selectFront  当传入true, 表明希望开启前置摄像头.
	 * @param wantwidth  当前项目想要的宽度.
	 * @param wantheight  当前项目想要的高度.
     *
	 */
	  public CameraController3(Context c, boolean selectFront,int wantwidth,int wantheight) 
	  {
		  // The wanted size is kept here, but the size getters read the session's own values
		  // instead of these fields.
		  previewWidth=wantwidth;
		  previewHeight =wantheight;
	      context = c;
	      useFrontCamera =selectFront;
          session = new CameraInstance(context, selectFront, wantwidth, wantheight);
	  }

	/**
	 * 取得当前摄像头的宽度
	 */
	public final int getPreviewWidth() {
		return session.getPreviewWidth();
	}

	/**
	 * 取得当前摄像头的高度
	 */
	public final int getPreviewHeight() {
		return session.getPreviewHeight();
	}

	/**
	 * 开启摄像头获取视频数据.
	 */
	public final int updatePreviewTexture() {
		
			// Must be called before release, because session is not checked for null here; the
			// result is always 0.
			session.start();
		
		return 0;
	}

	/**
	 * 摄像头是否已经正式开启.
	 * 
	 * @return
	 */
	public final boolean isPreviewing() {
		if (session != null) {
			return session.isReady();
		} else {
			return true;
		}
	}

	/**
	 * 渲染数据帧
	 */
	public final int renderFrame() { 
		synchronized(lock){
			if (session != null) {
				// Returns whatever the session draws; -1 means release has already cleared the
				// session.
				return session.drawFrame();
			} else {
				return -1;
			}
		}
	}

	/**
	 * 是否前置摄像头
	 */
	public final boolean isFrontCamera() {
		if (session != null) {
			return session.isPreviewing();
		} else {
			return false;
		}
	}

	/**
	 * 隐藏摄像头.
	 */
	public final void pauseCamera() {
		if (session != null)
			session.pause();
	}

	/**
	 * 激活摄像头 
	 */
	public final boolean resumeCamera() {
		if (session != null) {
			return session.resume();
		} else {
			return true;
		}
	}

	/**
	 * 摄像头是否被隐藏
	 */
	public final boolean isPaused() {
		if(session!=null && session.isPaused()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * @return 没有摄像头实例时返回false.
	 */
	public final boolean initialize() {
		if (session != null) {
			return session.isFrontCamera();
		} else {
			return false;
		}
	}

	public final Camera getCamera() {
		if (session != null) {
			return session.getCamera();
		}
		return null;
	}

	/**
	 * 切换摄像头. <br>
	 */
	public final void switchCamera() {
		synchronized(lock){
			if (session != null) {
	    		  session.switchCamera();
	    	  }
		}
	}

	public final void release() {
		// Clearing session sends later calls to their null-branch values, and a second release
		// does nothing.
		if (session != null) {
			session.release();
			session = null;
		}
	}
	
	
}
