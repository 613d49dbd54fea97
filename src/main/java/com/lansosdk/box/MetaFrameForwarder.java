/*
 * Feeds frames from a ThumbnailExtractor into a VideoMeta. While holding that list's lock, it
 * appends each bitmap to the meta's frame list and passes it to every registered listener. Frames
 * that arrive after the meta is released are dropped.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class MetaFrameForwarder implements FrameListener4{

     private VideoMeta meta;


     MetaFrameForwarder(VideoMeta meta){
          this.meta=meta;
     }

     @Override
     public final void onFrame(Bitmap bitmap, long presentationTimeUs) {
				 if(meta.released.get()){
						 return;
				 }

          synchronized (meta.frames) {
               meta.frames.add(new FrameData2(bitmap, presentationTimeUs));
               for (FrameListener4 listener : meta.frameListeners) {
                    listener.onFrame(bitmap, presentationTimeUs);
               }
          }
     }


		@Override
     public final void onEnd() {
               meta.notifyListenersEnd();
							 // Clearing the extractor reference is what lets VideoMeta.addListener
							 // treat extraction as finished and send onEnd to listeners that join
							 // later.
							 meta.thumbnailExtractor=null ; //如果抽取线程结束了,也把引用置空.
     }
	
}
