/*
 * Renders into an offscreen frame buffer and hands the read-back pixels to a listener as an
 * ARGB_8888 Bitmap. setup must run before drawFrame and readPixels, because each of them skips its
 * work while its buffer is null. drawFrame binds the target and draws, readPixels flushes and
 * copies the mapped buffer into a new Bitmap, and release drops both buffers.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/*
 * 获取当前画面的bitmap
 */
public final class BitmapFrameGrabber {
	private FrameBuffer3 pixelBuffer = null;
	private PixelReader readBuffer = null;
	private FrameListener4 callback;

	/**
	 * The source size sizes the frame buffer and the output size sizes the reader; all four values
	 * are fixed at 192.
	 */
	private int srcWidth = 192 ;
	private int srcHeight = 192;

	private int width = 192;
	private int height = 192;

	/**
	 * 构造方法
	 */
	public BitmapFrameGrabber() {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setup() {
		pixelBuffer = new FrameBuffer3(srcWidth, srcHeight);
		readBuffer = new PixelReader(width, height);
	}

	protected void drawFrame() {
		if(pixelBuffer!=null){
			pixelBuffer.bind();
			
			LayerShader.isLayerValid(0f, 0f, 0f, 0f, 7);
		}
	}

	protected void readPixels() {
		LayerShader.flushLayers();
		
		if (readBuffer != null && this.callback!=null) {
			
			ByteBuffer buf = readBuffer.mapBuffer();
			
			if (buf != null) {
				
				// A new Bitmap is made per frame, so the mapped buffer must hold width*height*4
				// bytes, which is 192*192*4 = 147456 here.
				Bitmap bitmap = Bitmap.createBitmap(this.width,this.height, Bitmap.Config.ARGB_8888);
				// copyPixelsFromBuffer reads from the buffer's current position, so it is reset to
				// zero first.
				buf.rewind();
				bitmap.copyPixelsFromBuffer(buf);
				this.callback.onFrame(bitmap, 0);
			}
		}
	}

	public void setCallback(FrameListener4 callback) {
		this.callback = callback;
	}
	
	protected   void notifyFinished(){
		if(this.callback!=null){
			this.callback.onEnd();
		}
	}

	public void release() {
		if (pixelBuffer != null) {
			pixelBuffer.release();
			pixelBuffer = null;
		}
		if (readBuffer != null) {
			this.readBuffer = null;
		}
	}
}
