/*
 * Deletes every cached GIF frame's file and drops the list under frameLock, so this cannot overlap
 * a frame being added; it does nothing once the list is gone.
 */
package com.lansosdk.box;

final class GifCacheReleaseTask implements  Runnable{

    private GifFrameCache m;
    GifCacheReleaseTask(final GifFrameCache parent)
    {
        m=parent;
    }

    @Override
    public final void  run(){
        synchronized (m.frameLock) {
            if (m.frames != null) {
                for (int i = 0; i < m.frames.size(); i++) {
                    FileUtils.deleteFile(m.frames.get(i).path);
                }
                m.frames = null;
            }
        }
        m.frames=null;
    }
}
