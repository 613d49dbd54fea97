/*
 * Renders one Bitmap through a BitmapLayer into an offscreen EGL pbuffer on its own thread and
 * reads the pixels back into a new Bitmap. On success the caller is woken twice through the lock
 * and done handshake. The first wake comes once the GL context is current, which is what
 * startAndWait waits for. The second comes when the work ends, which is what awaitIfReady waits
 * for. The result is delivered to the callback on the render thread.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * 使用GPU滤镜给bitmap设置滤镜效果. 放在线程中,不阻塞主线程.
 * <p>
 * 使用方法: 初始化后,调用:startAndWait()启动, 内部会创建独立线程并执行, 执行完成后,会调用
 * callback方法,也可以用awaitIfReady()阻塞等待
 * <p>
 * 注意.一旦设置过,GL环境即和当前线程开启的绑定.请在一个线城中开启.
 */
public final class BitmapRenderTask implements Runnable{

	private EglCore renderer;

	private volatile boolean done=false;
	private final Object lock=new Object();//等待rgba完成.
	private int width,height;
	private Bitmap source;
	
	private Bitmap result=null;
	private boolean succeeded=false;
	private BitmapCallback callback=null;
	
	private boolean ready=false;
	private PixelReader  reader=null;
	private byte[] bytes=null; //直接到内存的rgba数据
	private IntBuffer pixelBuffer;
	
	public BitmapRenderTask(Bitmap bmp, int width, int height) {
		ready=false;
		this.width=width;
		this.height=height;
		this.source=bmp;
	}
	/**
	 * 设置完成时的回调
	 * 
	 * @param callback
	 */
	public final void setCallback(BitmapCallback callback) {
		this.callback=callback;
	}
	/**
	 * 启动线程并等待GL环境初始化完成, 返回是否初始化成功.
	 */
	public final boolean startAndWait() {
		if(!ready){
		    done=false;
		    Thread currentThread=new Thread(this);
		    currentThread.start();
		    awaitDone();
		}
		return succeeded;
	}
	
	/**
	 * 等待线程完成.直接放在GL线程中执行.可以阻塞 也避免创建线程.
	 * 
	 */
	public final void awaitIfReady(){
		if(ready){
		    awaitDone();
		}
	}
	
	/**
	 * Waits in 3 s slices until done is set, then resets done so the next wait needs a fresh
	 * signal; interrupts are ignored.
	 */
	private void awaitDone(){
		synchronized (lock) {
			while (!done) {
				try {
					lock.wait(3000);
				} catch (InterruptedException ie) {
				}
			}
			done=false;
		}
	}
	private void signalDone() {
		synchronized (lock) {
			done=true;
			lock.notify();
		}
	}
	
	@Override
	public final void run() {
		
		try {
			//对齐宽高.
			width=TimeUtil.alignTo32(width);
			height=TimeUtil.alignTo32(height);
			
			renderer=new EglCore();
			renderer.createPbuffer(this.width, this.height);
			renderer.makeCurrent();
			succeeded=true;
			// Signalled before drawing, so startAndWait returns as soon as the context exists;
			// ready tells awaitIfReady that a second signal will follow.
			ready=true;
			signalDone();
			
			GlViewport.set(this.width,this.height);
			GlViewport.apply();
			
			
			reader=new PixelReader(this.width, this.height);
			pixelBuffer = IntBuffer.allocate(width*height);
			
			BitmapLayer mBitmapLayer=null;
			if (source != null) {
				mBitmapLayer = new BitmapLayer(source, this.width, this.height);
				mBitmapLayer.prepare();
				mBitmapLayer.setScaledValue(this.width, this.height);
				
				// If the shader cannot begin, the callback gets null and the layer and renderer
				// are released.
				if(!LayerShader.isLayerValid( 0.0f, 0.0f, 0.0f, 0.0f, 4)){
					mBitmapLayer.release();
					renderer.release();
					renderer=null;
					if(callback!=null){
						callback.onResult(null);
					}
					ready=false;
					signalDone();
					return;
				}
				
				mBitmapLayer.applyAnimations();
				mBitmapLayer.enableTransform();
				mBitmapLayer.drawContent();
				LayerShader.flushLayers();
				
				// With hardware codec support the pixels are read through PixelReader into bytes.
				// Otherwise glReadPixels fills the IntBuffer, which is copied into an ARGB_8888
				// Bitmap.
				if(HardwareInfo.canUseHardwareCodec()){
					readResult();
				}else{
					if(pixelBuffer!=null){
						pixelBuffer.position(0);
						GlUtils.glReadPixels(0,0,width,height,GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,pixelBuffer);
						Bitmap tmp=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
						pixelBuffer.position(0);
						tmp.copyPixelsFromBuffer(pixelBuffer);
						this.result=tmp;
					}
				}
			}
			
			if(HardwareInfo.canUseHardwareCodec()){
				readResult();
			}
			
			if(mBitmapLayer!=null){
				mBitmapLayer.release();
			}
			
			if(renderer!=null){
			    renderer.release();
			    renderer=null;
			}
			
			if(ready && callback!=null){
				callback.onResult(result);
			}
			
			ready=false;
			bytes=null;
			signalDone();
			
		} catch (Exception e) {
			// Every failure still signals, so a waiting caller wakes; succeeded stays false if the
			// context was never made current.
			ready=false;
			signalDone();
			e.printStackTrace();
			LSOLog.e("BitmapGetFilters run is error!!!",e);
		}
	}

	/**
	 * Allocates the byte array once, as stride times height, and replaces result only when
	 * readPixels reports success.
	 */
	private void readResult(){
		if(bytes==null){
			bytes=new byte[reader.getStride() * height];
		}
	
		if(reader.readPixels(bytes)){
			Bitmap tmp=Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			tmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
			this.result=tmp;
		}
	}
}
