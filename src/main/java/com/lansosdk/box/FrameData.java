/*
 * Holds one frame either as a file path with its start time in microseconds, or as a ByteBuffer
 * whose start time is zero.
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;

public final class FrameData 
{
   public  long	startTimeUs;
   public  String path=null;
   private  long timeOffset=0;	
   
   public  ByteBuffer data=null;	
   
	public FrameData(String mPath,long mStartTimeUs) 
	{
		this.path=mPath;
		this.startTimeUs=mStartTimeUs;
	}	
	
	public FrameData(ByteBuffer rgbData)
	{
	   this.data=rgbData;
	   this.startTimeUs=0;
	}	
}
