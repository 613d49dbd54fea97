package com.lansosdk.box;

/**
 * Immutable move request, either to an index (kind 0) or relative to targetLayer (kind 1). The
 * field that kind does not use stays 0 or null.
 */
public final class LayerPositionChange {
	
	public final Layer layer;   //移动的图层
	
	public final int index;     //移动到此位置index. kind为0时使用.
	public final Layer targetLayer; // kind must be 1
	
	public final int kind; //0: 按index移动. 1: 按targetLayer移动.
	
	
	public LayerPositionChange( Layer layer,int index) {
			this.layer=layer;
			this.index=index;
			this.targetLayer=null;
			this.kind=0;
	}
	public LayerPositionChange(Layer layer, Layer targetLayer) {
			this.layer=layer;
			this.targetLayer= targetLayer;
			this.index=0;
			this.kind=1;
	}

}
