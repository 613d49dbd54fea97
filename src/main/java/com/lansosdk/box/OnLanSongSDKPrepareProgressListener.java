package com.lansosdk.box;

/**
 * 准备过程的异步执行监听
 */
public interface OnLanSongSDKPrepareProgressListener {

    /**
     * 准备过程中返回单项的进度.
     * @param cType 第几类型的合成文件.
     * @param LayerType   第几个Layer.
     * @param index         第几个文件
     */
    void onPrepareProgress(int cType, int LayerType, int index);

    /**
     * 准备完成.
     */
    void onPrepareCompleted();
}
