/*
 * Collects rendered frames as bitmaps: init creates a 192x192 framebuffer and pixel reader,
 * drainEncoder binds the framebuffer before drawing, and readFrame flushes pending layers and
 * copies the reader's mapped pixels into a new ARGB bitmap appended to frames. drainEncoder and
 * readFrame do nothing before init or after releaseEncoder. destroy recycles every collected
 * bitmap and sets the list to null.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FrameCollector{
	private FrameBuffer3 encoder=null;
	private PixelReader reader=null;
	private int width=192;
	private int height=192;
	private int inputWidth=192;
	private int inputHeight=192;
	private List<Bitmap> frames =new ArrayList<Bitmap>();
	public FrameCollector() {
	}
	
	public final int getWidth() {
		return width;
	}
	public final int getHeight() {
		return height;
	}
	public final void init(){
		this.encoder = new FrameBuffer3(inputWidth, inputHeight);
		reader=new PixelReader(width, height);
	}
	
	protected final void drainEncoder()
	{
		if (encoder != null) {
			encoder.bind();
			LayerShader.isLayerValid(0,0,0,0,7);
		}
	}
	protected final void readFrame(){
		// 读取画面数据,并添加成位图
		LayerShader.flushLayers();
		if(reader!=null){
			ByteBuffer buf = reader.mapBuffer();
			if (buf != null) {
				// ARGB_8888 uses 4 bytes per pixel, so the mapped buffer must hold 192*192*4 =
				// 147,456 bytes; rewind makes the copy start at its first byte.
				Bitmap bmp=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				buf.rewind();
				bmp.copyPixelsFromBuffer(buf);
				frames.add(bmp);
			}
		}
	}
	/**
	 * Returns the live list, not a copy; after destroy it returns null.
	 */
	public final List<Bitmap> getFrames() {
		return frames;
	}

	public final void releaseEncoder() {
		if (encoder != null) {
			encoder.release();
			encoder = null;
		}
		if (reader != null) {
			reader = null;
		}
	}

	public final void destroy() {
		releaseEncoder();
		if (frames != null) {
			for(Bitmap bmp:frames){
				if (!bmp.isRecycled()) {
					bmp.recycle();
				}
			}
			frames.clear();
			frames=null;
		}
	}
}
