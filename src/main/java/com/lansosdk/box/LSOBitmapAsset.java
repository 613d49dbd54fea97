/*
 * Holds an image either as a file path or as a caller's Bitmap, and fixes its displayed width and
 * height at construction. For files, pixels are decoded lazily in getBitmap, rotated by the EXIF
 * orientation and cached until recycleBitmap frees them, so a later getBitmap decodes again. JPEG
 * sizes come from EXIF tags or decoded bounds, swapped for 90 and 270 degree rotations. getBitmap
 * and recycleBitmap both lock on the instance.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class LSOBitmapAsset extends LSOAsset{
	private String path;
	private final boolean fromFile;
	private int rotation=0;

	private int exifWidth;
	private int exifHeight;

	private int width;
	private int height;

	private Bitmap bitmap ;
	
	/**
	 * Throws before any parsing if the path does not exist.
	 */
	public LSOBitmapAsset(String imagePath) throws Exception{
		
		if(FileUtils.fileExist(imagePath)){
			path=imagePath;
			fromFile=true;
		}else{
			LSOLog.e("LSOBitmapAsset ERROR. File not exist. file videoPath is :"+imagePath);
			throw new Exception("LSOBitmapAsset ERROR. File not exist. file videoPath is :"+imagePath);
		}
		
    	String ext=null;
    	if(imagePath!=null){
    		// The extension is the text after the last dot. A path with no dot leaves ext null,
    		// which matches neither JPEG name and sends sizing to the LayerShader2 branch.
    		int i=imagePath.lastIndexOf('.');
    		if(i >= 0){
    			ext = imagePath.substring(i+1);
	    	}
    	}
		//如果文件扩展名是jpg或者jpeg的,获取文件的角度,并且根据角度确定文件的宽和高.
		if("jpg".equalsIgnoreCase(ext) || "JPEG".equalsIgnoreCase(ext)){
            ExifInterface exif;
			try {
				exif = new ExifInterface(imagePath);

	            if (exif != null) {
	              // A missing tag reads as 0; the size then comes from the file's decoded bounds.
	              exifWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
	              exifHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
	              if (exifWidth == 0 || exifHeight == 0) {
	                BitmapFactory.Options options = new BitmapFactory.Options();
	                options.inJustDecodeBounds = true;
	                BitmapFactory.decodeFile(imagePath, options);
	                exifWidth = Math.max(options.outWidth, 0);
	                exifHeight = Math.max(options.outHeight, 0);
	              }
	              
	              // Only the three pure rotations are recognised. Flipped or transposed
	              // orientations and a missing tag count as 0 degrees.
	              int orientation_value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	              switch (orientation_value) {
	                case ExifInterface.ORIENTATION_ROTATE_90:
	                  rotation = 90;
	                  break;
	                case ExifInterface.ORIENTATION_ROTATE_180:
	                  rotation = 180;
	                  break;
	                case ExifInterface.ORIENTATION_ROTATE_270:
	                  rotation = 270;
	                  break;
	                case ExifInterface.ORIENTATION_NORMAL:
	                default:
	                  rotation = 0;
	            }
			}
            } catch (IOException e) {
				e.printStackTrace();
			}
			// Example: an EXIF size of 4000 x 3000 with ROTATE_90 gives width 3000 and height
			// 4000, matching the bitmap that getBitmap produces after rotation.
			if(rotation ==90 || /* 90度 */
					rotation ==270){
					//获得宽和高
				   width = exifHeight;
				   height = exifWidth;
			}else{
			  //0度, 180度
				width = exifWidth;
				height = exifHeight;
			}
		}else{
			// Non-JPEG files take width and height from LayerShader2.getShaderId and getShaderKey
			// called with the path.
			width = LayerShader2.getShaderId(imagePath);
			height = LayerShader2.getShaderKey(imagePath);
		}
		// A zero size, for example when the file cannot be decoded, makes construction fail.
		if (width == 0 || height == 0) {
			LSOLog.e("LSOBitmapAsset ERROR.width or height is zero");
			throw new Exception("LSOBitmapAsset ERROR.width or height is zero");
		}
	}
	/**
	 * Rejects a null or already recycled Bitmap. The reference is kept and sized directly, with no
	 * path to decode from.
	 */
	public LSOBitmapAsset(Bitmap bmp) throws Exception{
		if(bmp ==null || bmp.isRecycled()){
			throw new Exception("LSOBitmapAsset ERROR. input bmp error :");
		}
		path=null;
		fromFile=false;
		bitmap=bmp;
		width = bitmap.getWidth();
		height =bitmap.getHeight();
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}

	public Bitmap getBitmap() {
		synchronized (this){
			if(bitmap !=null && !bitmap.isRecycled()){
				return bitmap;
			}else{
				if(path!=null){
					// decodeFile returns null on failure; a null result is returned unrotated.
					Bitmap readBmp = BitmapFactory.decodeFile(path);
					// The rotation recorded at construction is applied here, so the returned
					// bitmap matches the swapped width and height.
					if(rotation!=0 && readBmp!=null){
						  Matrix matrix = new Matrix();
						  matrix.postRotate(rotation);
						  Bitmap rotatebmp =Bitmap.createBitmap(readBmp, 0, 0, readBmp.getWidth(), readBmp.getHeight(), matrix, true);
						  // The unrotated decode is freed once the rotated copy exists, so only
						  // the copy is cached.
						  readBmp.recycle();
						  bitmap=rotatebmp;
					}else{
						bitmap=readBmp;
					}
				}
				return bitmap;
			}
		}
	}

	public void recycleBitmap() {
		synchronized (this){
			// Only file-backed bitmaps are freed, since they can be decoded again from path; a
			// caller-supplied Bitmap is never recycled here.
			if(fromFile && bitmap !=null && !bitmap.isRecycled()){
				bitmap.recycle();
				bitmap=null;
			}
		}
	}
	@Override
	public boolean isBitmap() {
		return true;
	}
	public void recycle() {
		
		recycleBitmap();
	}
	
	@Override
	public void release() {
		super.release();
		LSOLog.d(getTag()!=null? getTag()+":" :"LSOBitmapAsset is released...");

	}
	
	
	 /**
	  * Only logs the EXIF size and rotation of path. It returns nothing, touches no instance state
	  * and does not fall back to decoded bounds when the tags are missing.
	  */
	 public static void getImageInfo(String path){
	    int degree = 0;
	    ExifInterface exif;
		try {
			exif = new ExifInterface(path);

	      if (exif != null) {
	        int imgwidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
	        int imgheight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
	        
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
	        switch (orientation) {
		          case ExifInterface.ORIENTATION_ROTATE_90:
		        	  degree =90;
		        	  break;
		          case ExifInterface.ORIENTATION_ROTATE_180:
		        	  degree=180;
		        	  break;
		          case ExifInterface.ORIENTATION_ROTATE_270:
		        	  degree =270;
		        	  break;
		          case ExifInterface.ORIENTATION_NORMAL:
		          default:
		            degree =0;
	        }
	        LSOLog.i(" image Path info . size: "+imgwidth+" x "+imgheight+" degree:"+ degree);
	    }
		} catch (IOException e) {
			e.printStackTrace();
		}
	  
	
}
}
