/*
 * Loads an image file in the background. The constructor checks that the file exists, reads a size
 * (and, for JPEG, the EXIF rotation), then starts a thread running BitmapDecodeTask, which stores
 * the decoded bitmap. The getters wait up to three seconds on that thread and decode on the
 * caller's thread if no bitmap arrived. Width and height are swapped for 90 and 270 degree
 * rotations so they match the rotated bitmap, and decodeBitmap overwrites them with the real size
 * after any downscale.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * 软解码Bitmap
 */
public final class AsyncBitmap{

	public String path;
	private int width;
	private int height;
	
	private int rotation=0;
	
	public Bitmap bitmap;
	
	Thread decodeThread;
	
	/**
	 * Throws when the file does not exist, so no decode thread is started for a missing path.
	 */
	public AsyncBitmap(String bmpPath) throws Exception{
		if(FileUtils.fileExist(bmpPath)){
			path = bmpPath;
			String extWithoutDot = TimeUtil.getFileExtension(path);
			
			if ("jpg".equalsIgnoreCase(extWithoutDot) || "JPEG".equalsIgnoreCase(extWithoutDot)){
				readExifInfo(path);
			}else{
				// For other extensions the size comes from LayerShader2; a zero or negative result
				// falls back to EXIF.
				width = LayerShader2.getShaderId(path);
				height = LayerShader2.getShaderKey(path);
				
				if (width <= 0 || height <= 0) {
					readExifInfo(path);
				}
			}
		}else{
			LSOLog.e("BitmapInfo ERROR. File not exist. file  is :"+bmpPath);
			throw new Exception("BitmapInfo ERROR. File not exist. file is :"+ bmpPath);
		}
		
		decodeThread = new Thread(new BitmapDecodeTask(this));
		decodeThread.start();
	}
	
	
	public final int getWidth() {
		ensureDimensions();
		return width;
	}

	
	public final int getHeight() {
		ensureDimensions();
		return height;
	}

	public final Bitmap getBitmap() {
		ensureDimensions();// 先确保尺寸相关的值
		waitForDecode();// 再等待位图继续
		if(bitmap==null){
			bitmap = decodeBitmap(path);
		}
		return bitmap;
	}
	// 如果尺寸相关的值没有的话,就自己解码一次
	private void ensureDimensions(){
		// A zero dimension means neither source gave a size, so the decoded bitmap supplies it.
		if ((width == 0) || (height == 0)) {
			waitForDecode();
			
			if(bitmap==null){
				bitmap = decodeBitmap(path);
			}
			
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
	}

	/**
	 * Joins the decode thread at most once: the handle is cleared afterwards, so later calls
	 * return at once even if the join timed out.
	 */
	private void waitForDecode(){
		if ((bitmap == null) && (decodeThread != null)) {
			try {
				decodeThread.join(3000L);
			} catch (InterruptedException e) {
				LSOLog.e("decode bitmap error "+e);
			}
			decodeThread = null;
		}
	}
	
	private void readExifInfo(String path){
		ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException ex) {
            LSOLog.d("getImageInfoFromExif error. path:" + path);
        }
        rotation=0;
        if(exif!=null){
        	// A missing tag reads as 0, and ensureDimensions then takes the size from the decode.
        	width = exif.getAttributeInt("ImageWidth", 0);
        	height = exif.getAttributeInt("ImageLength", 0);
        	
        	int orientation = exif.getAttributeInt("Orientation", 0);
            switch (orientation) {
                case 6:
                	rotation = 90;
                    break;
                case 8:
                	rotation = 270;
                    break;
                case 3:
                	rotation = 180;
                    break;
                default:
                	rotation = 0;
                    break;
            }
            // Orientation 6 or 8 means the stored image is turned a quarter turn, so a 4000x3000
            // EXIF size becomes 3000x4000.
            if ((rotation == 90) || (rotation == 270)) {
				int tmp = width;
				width = height;
				height = tmp;
			}
        }
	}
	
	
	final Bitmap decodeBitmap(String path){
		Bitmap bmp =BitmapFactory.decodeFile(path);
		// Rotation is skipped when BitmapFactory cannot decode the file, so null is returned
		// in that case.
		if(rotation !=0 && bmp!=null){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            
            Bitmap b =Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmp.recycle();
            bmp=b;
		}
		if(bmp!=null){
			// Above 16,000,000 pixels the bitmap is fitted into 1920x1080 when wider than tall, or
			// 1080x1920 otherwise; width and height then follow the scaled result.
			if (bmp.getWidth() * bmp.getHeight() > 16000000) {
				Vector2 sizes;
				int srcW=bmp.getWidth();
				int srcH=bmp.getHeight();
				if(srcW > srcH){
					sizes = TimeUtil.fitSize(srcW, srcH, 1920, 1080);
				}else{
					sizes = TimeUtil.fitSize(srcW, srcH, 1080, 1920);
				}
				Bitmap b =Bitmap.createScaledBitmap(bmp, (int)sizes.x, (int)sizes.y, true);
				bmp.recycle();
				bmp=b;
			}
			width=bmp.getWidth();
			height=bmp.getHeight();
		}
		return bmp;
	}
	
	
	@Override
	protected final  void finalize() throws Throwable {
		super.finalize();
		waitForDecode();
		if(bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap=null;
		}
	}
	
	static Object LOCK = new Object();
}
