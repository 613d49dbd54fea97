/*
 * Callback that receives one extracted thumbnail frame as a Bitmap.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface OnLanSongSDKThumbnailListener {

    /**
     * 获取缩略图的回调.
     *
     * @param bitmap 获取的帧图片.
     */
    public void onLanSongSDKThumbnail(Bitmap bitmap);

}
