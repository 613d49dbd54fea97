/*
 * Deletes the file of every cached GIF frame, then drops the cache's frame list.
 */
package com.lansosdk.box;

final class GifCacheClearTask implements  Runnable{
    private GifFrameCache  m;

    GifCacheClearTask(final GifFrameCache parent){
        m=parent;
    }


    @Override
    public final void run() {
        for(int i=0;i<m.frames.size();i++){
            FileUtils.deleteFile(m.frames.get(i).path);
        }
        m.frames=null;
    }
}
