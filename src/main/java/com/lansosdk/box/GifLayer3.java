/*
 * Layer that shows a GIF by asking the GifDecoder for the frame at the layer's current time and
 * uploading those bytes as a texture on each render. initTransform() must run before
 * canProcessOnGpu() can return, because canProcessOnGpu() waits on the shared lock until ready is
 * set.
 */
package com.lansosdk.box;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * 播放GIF图的Layer。<p>
 * 
 * 使用GifDecoder取出每一帧的数据, 再转为纹理显示.
 */
public final class GifLayer3 extends LSOLayer{
		
		private final Object lock=new Object();
		private volatile boolean ready=false;

		private byte[] pixels=null;
		private GifDecoder decoder;

		private int textureId=-1;
		
		/***
		 * @param decoder  传递gif的decoder够来
		 * @param context
		 */
		public GifLayer3(GifDecoder decoder,Context context) {
			super(6,context);
			
			this.decoder=decoder;
			// Four bytes per pixel, because * binds before <<; a 100 x 50 GIF needs 20000 bytes.
			this.pixels=new byte[decoder.getWidth()*decoder.getHeight()<<2];
			setOriginalSource(decoder.path,decoder.getWidth(), decoder.getHeight(), decoder.getDurationUs());
		}

		@Override
		protected final int initTransform(){
			super.initTransform();
			setScaleType(LSOScaleType.ORIGINAL);
			
			synchronized (lock){
				ready=true;
				lock.notify();	
			}
			return 0;
		}
		@Override
		protected final boolean canProcessOnGpu() {		
			// Blocks until initTransform() has set ready. Interrupts are swallowed, and the method
			// always returns true.
			synchronized (lock){
				while (!ready) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			return ready;
		}
		@Override
		protected final void applyTransform(){
			
			// Time is measured from the layer's start in the composition, so playback is relative
			// to when the layer begins.
			long timeUs = currentTimeUs-getStartTimeOfComp();
			if (!decoder.readFrame(timeUs, pixels)) {
						LSOLog.e("gif layer get frame error . want pts: " + timeUs);
			}
			// The upload runs even when the read failed. The returned texture id is kept and
			// handed back on the next frame.
			textureId=GlHelper.loadTextureFromBuffer(ByteBuffer.wrap(pixels), assetWidth, assetHeight,textureId);
			updateRenderState(textureId);
			super.applyTransform();
		}
		@Override
		public final void getThumbnailAsync(OnLanSongSDKThumbnailBitmapListener listener){
				LSOLog.e("getThumbnailAsync error. gif layer not support.");
				listener.onCompleted(false);
		}
		@Override
		protected final void setForceRender(boolean rend){
		}	
		@Override
		protected final void releaseResources(){
			super.releaseResources();
		}
}
