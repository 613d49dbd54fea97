/*
 * Holds one frame at a timestamp in microseconds, either as an in-memory Bitmap or as a file path
 * with an explicit width and height.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

final class FrameData2 {
	
	 public String path = null;
     public Bitmap bitmap = null;
     public int width;
     public int height;
     public long timeUs;

     public FrameData2(Bitmap bmp, long time) {
          bitmap = bmp;
          timeUs = time;
          // The size is read from the bitmap, so passing a null bitmap throws here.
          width = bmp.getWidth();
          height = bmp.getHeight();
     }

     public FrameData2(String path, long time, int width, int height) {
          bitmap = null;
          timeUs = time;
          this.path = path;
          this.width = width;
          this.height = height;
     }

}
