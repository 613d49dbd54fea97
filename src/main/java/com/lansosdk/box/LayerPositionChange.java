package com.lansosdk.box;

/**
 * Immutable move request, either to an index (type 0) or relative to targetLayer (type 1). The
 * field that type does not use stays 0 or null.
 */
public final class LayerPositionChange {
	
	public final Layer layer;   //移动的图层
	
	public final int index;     //移动到此位置index. type为0时使用.
	public final Layer targetLayer; // type must be 1
	
	public final int type; //0: 按index移动. 1: 按targetLayer移动.
	
	
	public LayerPositionChange( Layer layer,int index) {
			this.layer=layer;
			this.index=index;
			this.targetLayer=null;
			this.type=0;
	}
	public LayerPositionChange(Layer layer, Layer targetLayer) {
			this.layer=layer;
			this.targetLayer= targetLayer;
			this.index=0;
			this.type=1;
	}

}
