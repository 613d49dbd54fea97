/*
 * Holds one reference to a composition asset and passes frame feeding, end checks, width and
 * height queries through to it. Once the source is cleared, the size queries return fixed values
 * of 544 and 960. onAttached takes one more reference for each attachment, and release drops one
 * reference and forgets the source.
 */
package com.lansosdk.box;

public final class CompositionObject extends LSOObject {

	private LSOAeCompositionAsset source = null;

	public CompositionObject(LSOAeCompositionAsset source) {
		this.source = source;
	}

	/**
	 * synchronized, so pushes and end checks on the same object do not interleave; false once the
	 * source is released.
	 */
	public final synchronized boolean pushFrame(byte[] buffer, long timeUs) {
		if ((source != null) && source.feedFrame(buffer, timeUs)) { // 加入时间戳.
			return true;
		} else {
			return false;
		}
	}
	
	public final synchronized boolean hasFrameAt(long timeUs) {
		if ((source != null) && source.isEnded(timeUs)) {
			
			return true;
		} else {
			return false;
		}
	}

	public final int deleteFiles() {
		if(source !=null){
		   return source.getWidth();
		}else{
		   return 544;
		}
	}

	public final int getHeight() {
		if(source !=null){
			   return source.getHeight();
			}else{
			   return 960;
			}
	}

	public final boolean isReady() {
		if ((source != null) && source.isFirstLayerPending()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each image layer the object is attached to holds the source once more.
	 */
	public final void onAttached() {
		if (source != null) {
			source.retain();
		}
	}

	@Override
	public final void release() {
		// Clearing source makes a second release do nothing and switches the size queries to their
		// fixed values.
		if (source != null) {
			source.release();
			source = null;
		}
	}
}
