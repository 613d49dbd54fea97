package com.lansosdk.box;

import java.util.List;

public interface OnLanSongSDKAddVideoProgressListener
{
	
	/**
	 * 用于显示进度的回调。
	 * @param layer__index   图层的索引。 从0 开始
	 * @param layerCount  图层的总个数 
	 * @param percent   该图层的播放进度
	 */
    public void onAddVideoProgress(int layer__index ,int layerCount ,int percent);
    
    
    /**
     * 视频图层添加完成.
     * 
     * @param  addlayerVideos 返回的是需要添加到其中的视频图层. 
     * @param isCompleted 是否完成. 为false表示未成功
     */
    public void onAddVideoCompleted( List<LSOLayer> addlayerVideos,boolean isCompleted);
}
