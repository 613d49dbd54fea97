/*
 * Draws a camera preview layer into a GLSurfaceView. The layer is built when the surface size is
 * set and torn down on the GL thread once stop is called.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.lansongsdk.gpuimage.GPUImageFilter;

/**
 * 用于其在GLSurfaceView中使用的渲染器
 */
public class GLSurfaceViewRenderer implements GLSurfaceView.Renderer {
	
	private CameraLayer cameraLayer;
	private Context context=null; 
	private boolean previewing=false;
	private Object previewLock=new Object();
	private GPUImageFilter  filter=null; 
	public GLSurfaceViewRenderer(Context context,GPUImageFilter filter){
		this.context=context;
		this.filter=filter;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLWrapper.glDisable(2929); // GL_DEPTH_TEST
		if(cameraLayer!=null){
			cameraLayer.releaseResources();
		}
		// Each size change releases the previous camera layer and builds a new one whose pad and
		// layer sizes both match the surface.
		cameraLayer=new CameraLayer(context,false,width,height,width,height,filter,DrawPadUpdateMode.AUTO_FLUSH);
		cameraLayer.configurePreview(25,true);
		cameraLayer.createOnGlThread();  
		cameraLayer.setImageFadeMirror(false, true);  
		// previewing is taken from the new layer, so frames are drawn only if its preview is
		// running.
		previewing=cameraLayer.isPreviewing();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// After stop, the next frame releases the camera layer on the GL thread, and later frames
		// draw nothing until the surface changes again.
		if(isRendering() && cameraLayer!=null){
	        LayerShader.buildLayer( 0, 0, 0, 0);
			cameraLayer.updateFrame();
			cameraLayer.drawLayer();
			
			LayerShader.destoryLayer();
		}else{
			if(cameraLayer!=null){
				cameraLayer.releaseResources();
				cameraLayer=null;
			}
		}
	}

	private boolean isRendering(){
		synchronized(this.previewLock){
			return this.previewing;
		}
	}
	public CameraLayer getCameraLayer(){
		return this.cameraLayer;
	}
	
	/**
	 * 把预览标记为false, 此后onDrawFrame不再进行渲染.
	 */
	public void stop(){
		synchronized(this.previewLock){
			this.previewing=false;
		}
	}
	
}
