/*
 * Receives a thumbnail list and stores its first bitmap in the owning ImageAsset's bitmap field; a
 * null or empty list leaves that field unchanged.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.List;

final class AssetBitmapCallback implements ThumbnailListCallback{
    private ImageAsset owner;

    AssetBitmapCallback(ImageAsset bitmapAsset) { this.owner = bitmapAsset; }

    @Override
    public final void onThumbnailsReady(List<Bitmap> bitmaps){
        if ((bitmaps != null) && (bitmaps.size() > 0)) this.owner.bitmap = bitmaps.get(0);
    }
}
