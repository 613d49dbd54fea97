/*
 * Probes the device and caches what it finds in static fields. It reads /proc/cpuinfo to get a CPU
 * level and chip flags, and takes the GPU name from GpuInfoFetcher to get a codec level. It also
 * checks the SDK version, measures external storage free space with StatFs, and asks
 * MediaCodecList which color formats the first AVC encoder supports. initCodecLevel additionally
 * sets the two FileUtils cache directories. The chip flags stay false until initCodecLevel or
 * getCodecLevel has run, so canUseHardwareCodec depends only on the SDK check before that.
 */
package com.lansosdk.box;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 本类用作获取当前视频硬编码的能力,获取当前SD卡剩余长度.
 * <br/>
 *  同时还可以设置缓存文件的路径.
 */
public final  class HardwareInfo 
{
	/**
	 * A value of 2 marks "not yet read"; readCpuLevel returns only 0, -1 or -2, so /proc/cpuinfo
	 * is scanned for the level at most once.
	 */
	private static int cpuLevel=2;
	/**
	 * Also uses 2 as "not yet computed"; detectGpuLevel replaces it with 0, -1 or -2.
	 */
	private static int codecLevel=2;
    protected static boolean isHi6210=false;
    protected static boolean isHi6620=false;
    private static boolean isHi5410=false;
    /**
     * Set when a cpuinfo line contains "MT6" but none of the specific model strings checked before
     * it.
     */
    protected static boolean hasMtChip=false;
   
    protected  static boolean isLegacySdk=false;
   
    /**
     * Only a positive result is cached, so a device that lacks the format repeats the codec query
     * on every call.
     */
    private static  boolean hasColorFormat21=false;
    private static  boolean hasColorFormat19=false;
    
    public static String cachePath=null;
    
	/**
	 * 返回当前SD卡的剩余空间(M字节)
	 */
	protected   static long getSdcardFreeMb() 
	{
		// The long cast comes before the multiply so the product cannot overflow int. For example,
		// 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, and dividing by 1024 twice gives
		// 3906 MB.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(path!=null)
		{
			StatFs stat = new StatFs(path);
		    return  (stat.getAvailableBlocksLong()*(long)stat.getBlockSize())/1024/1024;
		}
		else
		{
		      LSOLog.e("get sdcard free size error. Environment.getExternalStorageDirectory().getAbsolutePath return null");
		      // The fallback is 1024*1024 in the unit of this method, which here means MB.
		      return 1024*1024;  
		}
	}
	
	protected   static long getSdcardFreeBytes() 
	{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			if(path!=null)
			{
				StatFs stat = new StatFs(path);
			    return  (stat.getAvailableBlocksLong()*(long)stat.getBlockSize());
			}
			else
			{
			      LSOLog.e("get sdcard free size error. Environment.getExternalStorageDirectory().getAbsolutePath return null");
			      // The same 1024*1024 fallback, counted here in bytes.
			      return 1024*1024;  
			}
	}
	
	/**
	 * 检测当前SDcard是否有5G以上的可用空间.
	 * 如果有,则返回true,
	 * 如果没有,则返回false.
	 */
	protected static boolean hasEnoughSdcardSpace()
    {    
		  try 
		  {   
		      String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		      if(path!=null)
		      {
		    	  StatFs stat = new StatFs(path);
		    	  // Integer division truncates to whole GB, so "result>5" needs at least 6 whole
		    	  // GB; 5.9 GB gives 5 and returns false.
		    	  long result= (stat.getAvailableBlocksLong() * (long)stat.getBlockSize())/1024/1024/1024;

			       if(result>5)
			    	   return true;
			       else
			    	   return false;
		      }
		      else
		      {
		    	  LSOLog.e("get sdcard free size error. Environment.getExternalStorageDirectory().getAbsolutePath return null");
		    	  return false;  
		    	  
		      }
		  } 
		 catch (Exception e) 
		 {
			 e.printStackTrace();   
			 return false;
		 } 
    }
	
	
    protected  static boolean canUseHardwareCodec()
    {
    	// Any of the three flagged chips disables hardware coding; otherwise API level 21
    	// (LOLLIPOP) or higher is required.
    	if(isHi6210 ||isHi6620 || isHi5410)
    	{
    		return false;
    	}
    	else
    	{
    		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP)
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    }
    
    /**
     * 判断当前设备是否可以使用硬编码.
     */
     protected  static boolean isHwCodecAvailable()
    {
    	return canUseHardwareCodec();
    }

    /**
     * 初始化渲染缓存和视频缓存的路径,并获取当前设备的编码等级.
     *
     * @param context
     * @return 编码等级, 0或负数.
     */
	public static int initCodecLevel(Context context)
    {  

		if(cpuLevel==2)
		{
			cpuLevel=readCpuLevel();
		}
		
		// isLegacySdk is true for API level M (23) and below.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			isLegacySdk=true;
		}
		else
		{
			isLegacySdk=false;
		}
		
		// Each directory is the path from buildCachePath plus a child name, for example
		// "<filesDir>/videoKitRender".
		FileUtils.renderCacheDir = buildCachePath(context,"videoKitRender");
		FileUtils.videoCacheDir = buildCachePath(context,"videoKitVideo");
		FileUtils.initCacheDirs();
		
		// These three flags are re-read on every call, and each one costs a full scan of
		// /proc/cpuinfo.
		isHi6210=cpuInfoContains("hi6210sft");
		isHi6620=cpuInfoContains("hi6620");
		isHi5410=cpuInfoContains("5410");
		
		// A negative CPU level wins, and the GPU is consulted only when the CPU level is 0; for
		// example, a CPU level of -1 returns -1 without any GPU query.
		if(cpuLevel>=0)
		{
			if(codecLevel==2)
			{
				detectGpuLevel();
			}
			return codecLevel;
		}
		else
		{
			return cpuLevel;   
		}
    }
	
	
	/**
	 * Every branch that has a Context directory ends up with getFilesDir; the fixed string is used
	 * only when the cache-dir checks fail. The child name is then appended after a separator.
	 */
	private static  String buildCachePath(Context context,String child)
	{
		String path;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !Environment.isExternalStorageRemovable()) 
		{
			if(context.getExternalCacheDir()!=null)
			{
				path= context.getFilesDir().getPath();
			}
			else 
			{
				if(context.getCacheDir()!=null)
				{
					path=context.getFilesDir().getPath();
				}
				else
				{
					path="/sdcard/VideoKit/cache/";
				}
			}
		}
		else
		{
			if(context.getCacheDir()!=null)
			{
				path=context.getFilesDir().getPath();
			}
			else
			{
				path="/sdcard/VideoKit/cache/";
			}
		}
	
		path =path+File.separator+child;
		return path;
	}
	
  	public static  void  setDurationLimit(long durationLimit)
	{
 	  // Only values strictly between 30000 and 100000 are stored, and any other value is ignored;
 	  // for example, 50000 is accepted while 30000 is not.
 	  if(durationLimit>30*1000 && durationLimit< 100*1000)
 	  {  
 		  SegmentDecoder.segmentIntervalUs=durationLimit;
 	  }
	}
  	
    /**
     * 获取当前设备的编码等级.
     * 0或负数.
     */
    public  static int getCodecLevel()
    {  
		// Works like initCodecLevel but does not set the SDK flag or the cache directories, and it
		// logs the CPU level the first time it is read.
		if(cpuLevel==2)
		{
			cpuLevel=readCpuLevel();
			Log.i("VideoKit", "get CPU level:"+cpuLevel);
		}
		
		isHi6210=cpuInfoContains("hi6210sft");
		isHi6620=cpuInfoContains("hi6620");
		isHi5410=cpuInfoContains("5410");
		
		if(cpuLevel>=0)
		{
			if(codecLevel==2)
			{
				detectGpuLevel();
			}
			return codecLevel;
		}
		else
		{
			return cpuLevel;   
		}
    }
    
    protected static void logEncoderInfo(String kind, int width, int height, int frameRate, int bitRate) 
    {
    	LSOLog.d(kind +" encoder is :"+width+" x " + height+" fps:"+frameRate+" bitrate:"+bitRate);
    }
    
	/**
	 * 本方法是检测当前的设备是否支持yuv420p格式(yuv420的一种)
	 * 它有一个yyyyyy,uu,vv的紧连排序.
	 */
    public static boolean supportsYuv420Planar() {
        // Scans the color formats of the first encoder that findEncoder returns for "video/avc".
        if(!hasColorFormat19) {
    	  MediaCodecInfo codecInfo = findEncoder("video/avc");
    	  MediaCodecInfo.CodecCapabilities cap=codecInfo.getCapabilitiesForType("video/avc");
    	  int size=cap.colorFormats.length;
    	  for(int i=0;i<size;i++) {
    		  if(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ==cap.colorFormats[i]) {
    			  hasColorFormat19=true; 
    		  }
    	  }
        }
	  return hasColorFormat19;
    }
    

	/**
	 * 本方法是检测当前的设备是否支持yuv420SemiPlanar格式(yuv420的一种)
	 * 它有一个yyyyyy,uvuv的紧连排序.
	 */
    public static boolean supportsYuv420SemiPlanar() 
    {
	   if(!hasColorFormat21)
	   {
		  MediaCodecInfo codecInfo = findEncoder("video/avc");
		  MediaCodecInfo.CodecCapabilities cap=codecInfo.getCapabilitiesForType("video/avc");
		  int size=cap.colorFormats.length;
		  for(int i=0;i<size;i++) 
		  {
			  if(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ==cap.colorFormats[i])
			  {
				  hasColorFormat21=true; 
			  }
		  }
	   }
	   
	   return hasColorFormat21;
    }
    
    
    /**
     * Returns the first encoder in MediaCodecList order that lists the MIME type, compared
     * ignoring case, or null if none does.
     */
    static MediaCodecInfo findEncoder(String mimeType) {
    	int count = MediaCodecList.getCodecCount();
    	for (int i = 0; i < count; i++) {
    		MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
    		if (!codecInfo.isEncoder())
    			continue;
    		String[] types = codecInfo.getSupportedTypes();
    		for (int j = 0; j < types.length; j++) {
    			if (types[j].equalsIgnoreCase(mimeType)) {
    				return codecInfo;
    			}
    		}
    	}
    	return null;
    }
   
    
	// 根据GPU型号设置编码等级.
	private static void detectGpuLevel()
    {
		 // A null GPU name gives 0, a few named models give -1 or -2, and every other model gives
		 // 0.
		 String gpuName=GpuInfoFetcher.fetchGpuInfo();
	     if(gpuName==null)
	     {
	    	 codecLevel=0;
	     }
	     else
	     {
	    	 if(gpuName.equalsIgnoreCase("Mali-T860"))
	    	 {
	    		 codecLevel=-1;
	    	 }
	    	 else if(gpuName.equalsIgnoreCase("Adreno 306"))
	    	 {
	    		 codecLevel=-2;
	    	 }
	    	 else if(gpuName.equalsIgnoreCase("Mali-T628"))
	    	 {
	    		 codecLevel=-2;
	    	 }
	    	 else if(gpuName.equalsIgnoreCase("Mali-T622"))
	    	 {
	    		 codecLevel=-2;
	    	 }
	    	 else
	    	 {
	    		 codecLevel=0;
	    	 }
	     }
		
    }
	 //获取当前CPU的型号,并获取一个等级值.
	private static int readCpuLevel()
    {
        // Scans lines in order and returns on the first substring match, so the order of the
        // checks matters. "MT6755M" contains "MT6755", so a line with "MT6755M" must hit the
        // earlier branch to get -2 rather than -1. The result is 0 when nothing matches or when
        // reading fails.
        String cpuInfoFilePath = "/proc/cpuinfo";
        String line;
        try 
        {
        	FileReader fileReader=new FileReader(cpuInfoFilePath);
			BufferedReader reader= new BufferedReader(
					                 fileReader, 8192);
                     line=reader.readLine();
           while(line!=null)
           {
        	    if(line.contains("MT6755M"))
          		{
          			return -2;
          		}
        	    
        	    else if(line.contains("MT6755"))
           		{
           			return -1;
           		}
        	    
        	    else if(line.contains("MSM8939"))
          		{
          			return -1;
          		}
        	   
        	    else if(line.contains("MSM 8939"))
          		{
          			return -1;
          		}
        	    
        	    
        	    else if(line.contains("MSM8916"))
          		{
          			return -2;
          		}
        	    else if(line.contains("MSM8917"))
          		{
          			return -1;
          		}
    		    else if(line.contains("MT6752"))
    		    {
    		    	return -2;
    		    }
    		    
    		    else if(line.contains("MT6750"))
        		{
        			return -1;
        		}
        		else if(line.contains("MT6735"))
        		{
        			return -2;
        		}
        		else if(line.contains("MT6737"))
        		{
        			return -2;
        		}
        		
        		else if(line.contains("hi6210"))
				{
        			return -2;
				}
        		else if(line.contains("hi6250"))
				{
        			return -1;
				}		
        	    else if(line.contains("MT6"))
			    {
			    	hasMtChip=true;
			    }
        		
           	line=reader.readLine();	
           }
              
           reader.close();
           return 0;
		}
        catch (IOException e) 
		{
			e.printStackTrace();
		}
        
        return 0;
    }
	
	
	/**
	 * This is a case-sensitive substring test on each line, so "5410" matches any line containing
	 * those four digits anywhere; an IOException gives false.
	 */
	private static boolean cpuInfoContains(String keyWord)
    {
        String cpuInfoFilePath = "/proc/cpuinfo";
        String line;
        try 
        {
        	FileReader fileReader=new FileReader(cpuInfoFilePath);
			BufferedReader reader= new BufferedReader(
					                 fileReader, 8192);
                     line=reader.readLine();
           while(line!=null)
           {
               if(line.contains(keyWord))
               {
            	   return true;
               }
           	 line=reader.readLine();	
           }
              
           reader.close();
           return false;
		}
        catch (IOException e) 
		{
			e.printStackTrace();
		}
        
        return false;
    }
    
}
