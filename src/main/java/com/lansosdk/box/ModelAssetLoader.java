/*
 * Copies a zipped model from the app's assets into its files directory and unpacks it there, on
 * one background thread at a time. startCopy launches a ModelAssetTask only when no loader thread
 * is recorded, awaitCopy joins that thread, and the task clears loaderThread when it finishes.
 * unzipModels writes each entry under the destination directory. It records, in the public static
 * fields, the paths of entries whose names contain the good or fast model and proto markers. Those
 * fields can be read once awaitCopy has returned.
 */
package com.lansosdk.box;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @hide
 * 
 * 从Asset文件夹中拷贝模型文件到应用目录并解压;
 */
public final class ModelAssetLoader {

	 /**
	  * Shared by startCopy, awaitCopy and the worker, which sets it back to null at the end of its
	  * run; null allows a new copy to start.
	  */
	 static Thread loaderThread = null;
	
	 public static void startCopy(Context ctx,String name) {
		
		 // A call made while a copy is running is ignored, even for a different asset name.
		 if(loaderThread==null){
			 loaderThread = new Thread(new ModelAssetTask(ctx,name));
			 loaderThread.start();
		 }
		}
	
	 public static void awaitCopy() {

		 if(loaderThread!=null){
			 try {
				 // On interruption the field keeps its thread and the method returns without
				 // waiting for the copy.
				 loaderThread.join();
				 loaderThread = null;
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 }
	 }
    
    
    static String  copyAssetToFiles(Context ctx,String modelName){
    	
	 	InputStream decryIs = null;
	    FileOutputStream decryOS = null;
	    
	    // The target is <filesDir>/tenline/<modelName>; any existing file there is deleted first,
	    // so the copy starts from empty.
	    String modelPath= ctx.getFilesDir().getAbsolutePath() + "/tenline/";
	    
	    File tenlinePath = new File(modelPath);
	    
	    tenlinePath.mkdirs();
	    modelPath += modelName;
	    File tenline = new File(modelPath);

        if (tenline.exists()) {
        	tenline.delete();
        }

        // Failures are only printed and the path is returned anyway, so the file at it may be
        // missing or incomplete.
        try {
        	decryIs = ctx.getAssets().open(modelName);
        	decryOS = new FileOutputStream(tenline);

            byte[] buffer = new byte[3072];
            int len;
            while ((len = decryIs.read(buffer)) != -1) {
            	decryOS.write(buffer, 0, len);
            }
            decryOS.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	
            if (decryIs != null) {
                try {
                	decryIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (decryOS != null) {
                try {
                	decryOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		return modelPath;
	}
	
	/**
	 * Set by unzipModels; each stays null if no entry name matched its marker.
	 */
	public static String goodModelPath=null;
	public static String goodProtoPath =null;
	public static String fastModelPath=null;
	public static String fastProtoPath =null;
	
	
	public static boolean unzipModels(String dstDir,String modelPath)
	{
		try
		{
			FileInputStream fis = new FileInputStream(modelPath);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

			ZipEntry ze;
			
			byte[] buffer=new byte[1024];
			
			// Each entry goes to dstDir plus its name as stored in the zip, with missing parent
			// directories created first.
			while ((ze = zis.getNextEntry()) != null) 
			{
				String zeName= ze.getName();
				if (ze.isDirectory()) 
				{
					File newFile = new File(dstDir + File.separator + zeName);
					newFile.mkdirs();
				}
				else
				{
					File newFile = new File(dstDir + File.separator + zeName);
					File parentFile=newFile.getParentFile();
					if(parentFile!=null && !parentFile.exists()){
						parentFile.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(newFile);             

		            int len;
		            while ((len = zis.read(buffer)) != -1) {
		                fos.write(buffer, 0, len);
		            }
		            fos.close();   
		            zis.closeEntry();
		            
		            // Names are tested in this order, so a name holding two markers counts only
		            // for the first; a later entry with the same marker replaces the earlier path.
		            if(zeName!=null){
		            	if(zeName.contains("good.model")){
		            		goodModelPath=newFile.getPath();
		            	}else if(zeName.contains("good.proto")){
		            		goodProtoPath=newFile.getPath();
		            	}else if(zeName.contains("fast.model")){
		            		fastModelPath=newFile.getPath();
		            	}else if(zeName.contains("fast.proto")){
		            		fastProtoPath=newFile.getPath();
		            	}
		            }
				}				
			}

			zis.close();
			return true;
		} catch(IOException ie){
			ie.printStackTrace();
			return false;
		}	
	}
 }
