/*
 * One-method callback interface through which implementers receive a no-argument layer event.
 */
package com.lansosdk.box;

public interface LayerEventListener {
	
	public void onLayerEvent();
}
