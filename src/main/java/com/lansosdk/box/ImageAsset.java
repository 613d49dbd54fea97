/*
 * Describes an image file and produces a display-sized bitmap for it. deleteFiles must run first:
 * it sets path and works out width and height, from EXIF and a full decode for JPEG and HEIC or
 * from LayerShader2 for other extensions. Images above 1920x1440 get a target size within
 * 1920x1080 or 1080x1920, and a background scaler or thread is started. getBitmap then waits for
 * that producer and otherwise decodes the file directly.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 软解码，硬解码混合Bitmap
 */
public final class ImageAsset extends LSOObject {

	private String path;
	private int width;
	private int height;

	private int rawWidth;
	private int rawHeight;
	
	private FilterBitmapGetter scaler = null;
	private String  sourcePath="";
	
	private int rotation=0;
	
	private static AtomicInteger activeDecodes = new AtomicInteger(0);
	Bitmap bitmap;
	
	private Thread decodeThread=null;
	
	public ImageAsset(String bmpPath) {
		sourcePath=bmpPath;
	}
	
	/**
	 * Returns true only when the file exists and both dimensions come out non-zero; it also sets
	 * path, which getBitmap needs for its fallback decode.
	 */
	public final boolean deleteFiles() {
		if(FileUtils.fileExist(sourcePath)){
			path=sourcePath;
			String extWithoutDot = TimeUtil.extractExtension(sourcePath);
			
			if ("jpg".equalsIgnoreCase(extWithoutDot) || "JPEG".equalsIgnoreCase(extWithoutDot) 
					|| "heic".equalsIgnoreCase(extWithoutDot)){
				decodeDimensions(sourcePath);
			}else{
				width = LayerShader2.getShaderId(sourcePath);
				height = LayerShader2.getShaderKey(sourcePath);
				
				if (width <= 0 || height <= 0) {
					decodeDimensions(sourcePath);
				}
			}
			
			if(width!=0 && height!=0){
				return true;
			}
		}
		return false;
	}
	
	private void decodeDimensions(String filePath){
		readExifInfo(filePath);
		// If EXIF gave no size, the file is decoded fully; that bitmap is kept and rotation is
		// treated as 0.
		if(rawWidth ==0 || rawHeight==0){
			bitmap = BitmapFactory.decodeFile(filePath);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			
			rawWidth = width; rawHeight = height;
			rotation =0;
		}
		
		// width and height are the display size: a 4000x3000 raw image with rotation 90 becomes
		// 3000x4000.
		if (rotation == 90 || rotation == 270) {
            width = rawHeight;
            height = rawWidth;
        } else {
            width = rawWidth;
            height = rawHeight;
        }

		Vector2 sizes;
		// Above 2,764,800 pixels the size is fitted to a 1920x1080 box for landscape or 1080x1920
		// otherwise, and width and height report that fitted size before any bitmap exists.
		if(width *height > 1920*1440 ){
			if(width > height){
				sizes = TimeUtil.fitSize(width, height, 1920, 1080);
			}else{
				sizes = TimeUtil.fitSize(width, height, 1080, 1920);
			}
			
			width= (int)sizes.x;
			height= (int)sizes.y;
			
			// 超大图或解码过多时, 在线程中软件缩放
			if (rawWidth * rawHeight > 16000000 || activeDecodes.get()>4) {
				LSOLog.d("Bitmap Asset input is big picture ,use soft scale size is : "+width+" x "+height);
				scaleInBackground(filePath, (int)sizes.x, (int)sizes.y);
			}else{
				// Otherwise FilterBitmapGetter is given 360 minus the rotation, e.g. 270 for a 90
				// degree image, and its callback puts the first result into bitmap.
				scaler = new FilterBitmapGetter(this.path, 360 - rotation, (int)sizes.x, (int)sizes.y);
				scaler.setCallback(new AssetBitmapCallback(this));
				scaler.start();
			}
		}
	}
	
	/**软解码一个新的Bitmap*/
	private void scaleInBackground(String filePath,int w,int h){
		decodeThread = new Thread(new BitmapScaleTask(this,filePath,w,h));
		decodeThread.start();
	}
	
	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final Bitmap getBitmap() {
		// Returns a live cached bitmap, or waits for whichever background producer was started
		// (the scaler until done, the thread up to 5 s), and finally decodes the file directly,
		// with rotation but without scaling.
		synchronized (this) {
			if(bitmap!=null&&!bitmap.isRecycled()) return bitmap;
			//软解析  硬解码
			if(scaler !=null){
				scaler.waitUntilDone();
				if(bitmap !=null) return bitmap;
			}else if(decodeThread !=null){
				try {
					decodeThread.join(5000L);
				} catch (InterruptedException e) {
					bitmap=null;
				}
				if(bitmap !=null) return bitmap;
			}
			
			if(path !=null){
				bitmap=decodeRotated(path);
			}
			return bitmap;
		}
	}
	
	
	private void readExifInfo(String file){
		ExifInterface exif = null;
        try {
            exif = new ExifInterface(file);
        } catch (IOException ex) {
        	exif = null;
        }
        if(exif!=null){
        	rawWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        	rawHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                	rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                	rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                	rotation = 180;
                    break;
                default:
                	rotation = 0;
                    break;
            }
        }
	}
	
	/**
	 * Returns the decoded bitmap turned by rotation degrees and recycles the unrotated copy;
	 * returns null when the file cannot be decoded.
	 */
	final Bitmap decodeRotated(String path){
		Bitmap b =BitmapFactory.decodeFile(path);
		if(rotation !=0 && b!=null){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            
            Bitmap a =Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            b.recycle();
            return a;
		}else{
			return b;
		}
	}
	
	@Override
	public final void release() {
	      if (this.bitmap != null) {
	        this.bitmap.recycle();
	        this.bitmap = null;
	      }
	}
		
	static Object LOCK = new Object();
	
}
