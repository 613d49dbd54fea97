/*
 * Loads the frames of an AeDrawable into an LSOMaskAnimation when run. It then updates the last
 * frame index from the new frames before the animation takes ownership. On an IOException the
 * frames are set to null and an error is logged.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.AeDrawable;

import java.io.IOException;

final class MaskAnimationLoadRunnable implements Runnable{
   private LSOMaskAnimation ani;
   private AeDrawable source;
   MaskAnimationLoadRunnable(LSOMaskAnimation animation, AeDrawable src){
       this.ani=animation;
       this.source=src;
   }
   @Override
   public final void run() {
       try {
           ani.frames = LSOMaskAnimation.loadFrames(source);
           ani.updateLastFrameIndex();
           ani.takeOwnership();
       } catch (IOException e) {
           e.printStackTrace();
           ani.frames=null;
           LSOLog.e("LSOMaskAnimation parse json videoPath error.");
       }
   }
}
