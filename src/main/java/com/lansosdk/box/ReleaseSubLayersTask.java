/*
 * Releases every sub layer of a CutVideoLayer and empties its list; CutVideoLayer.releaseResources
 * queues this task.
 */
package com.lansosdk.box;

final class ReleaseSubLayersTask implements Runnable {

	private CutVideoLayer vl;
	
   ReleaseSubLayersTask(CutVideoLayer layer){
	   vl=layer;
   }
   
	@Override
	public final void run() {
		
		if (vl.subLayers.size() > 0) {
			for (LSOLayer ll : vl.subLayers) {
				ll.releaseResources();
			}
			vl.subLayers.clear();
		}
	}
}
