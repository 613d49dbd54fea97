/*
 * Background job that decodes an image through ImageAsset.decodeRotated, scales it to the
 * requested size and stores it in the asset's bitmap field. The decode runs under the static
 * ImageAsset lock, so such jobs run one at a time.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class BitmapScaleTask implements Runnable {
    private String path;
    private ImageAsset asset;
    
    private int targetWidth;
    private int targetHeight;
    
    BitmapScaleTask(ImageAsset asset, String path,int width ,int height) {
        this.asset = asset;
        this.path=path;
        targetWidth=width;
        targetHeight=height;
    }

    @Override
    public final void run() {
        synchronized (ImageAsset.LOCK){
        	
        	Bitmap temp;
        	
        	if( (temp = asset.decodeRotated(path))!=null){
        		asset.bitmap=Bitmap.createScaledBitmap(temp,targetWidth,targetHeight,true);
        		temp.recycle();
        	}
        }
    }
}
