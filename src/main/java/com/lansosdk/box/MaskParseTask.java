/*
 * Renders the remaining frames, from index 5 to the composition's frame count, into JPEG files and
 * appends each path to the owner's masks. It stops early once the owner is cancelled. When done,
 * it releases and drops the composition, marks the owner loaded and clears loadThread and
 * maskReady. On any exception, it sets the owner's mask list to null.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.IOException;

final class  MaskParseTask implements Runnable{
	private MaskAnimation owner=null;
	MaskParseTask(MaskAnimation maskobject){
		owner=maskobject;
	}
	
	@Override
	public void run() {
         try {
        	    // 前5帧已在generateMasks中生成
        	    for(int i = 5; i < owner.composition.getFrameCount(); i++){
        	    	Bitmap compBmp=Bitmap.createBitmap(owner.composition.getCompositionWidth(),owner.composition.getCompositionHeight(),Bitmap.Config.ARGB_8888);
        			owner.composition.setFrame(i);
	        		Canvas canvas = new Canvas(compBmp);
	        		owner.composition.draw(canvas);
	         		String path=TimeUtil.saveBitmapAsJpeg(compBmp, null);
	         		owner.masks.add(path);
	         		// The check comes after saving, so one more file is written after cancel is
	         		// set.
	         		if(owner.cancelled.get()==true){
	         			break;
	         		}
        	    }
        	    owner.composition.releaseResources();
        	    owner.composition=null;
        	    owner.loaded=true;
        	    owner.loadThread=null;
        	    // With maskReady false, waitForLoadThread no longer joins this thread.
        	    owner.maskReady.set(false);
        	} catch (Exception e) {
        		e.printStackTrace();
        		// With masks null, getMaskAt and getMaskAtIndex return null.
        		owner.masks=null;
        		LSOLog.e("LSOMaskAnimation parse json videoPath error.");
        	}
		
	}

}
