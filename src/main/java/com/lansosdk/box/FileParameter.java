/*
 * Holds one video source together with its display rectangle and start time; setDataSoure probes
 * the path and accepts it only when it prepares and contains video.
 */
package com.lansosdk.box;

public class FileParameter {

	public MediaSource info;
	String dataSource;
	
	int showLeft; //显示区域的左侧坐标
	int showTop;  //显示区域的上侧坐标
	int showWidth;//显示区域的宽度
	int showHeight; //显示区域的高度.
	
	long startTimeUs; //开始时间.
	
	public boolean setDataSoure(String mSource){
		dataSource=mSource;
		info =new MediaSource(mSource,false);
		// On success, left, top and start time are reset to 0, but width and height keep their
		// earlier values.
		if(info.prepare() && info.hasVideo()){
			this.showLeft=0;
			this.showTop=0;
			startTimeUs=0;
			return true;
		}else{
			return false;
		}
	}
	/** 设置该视频的显示区域
	 * @param left 
	 * @param top
	 * @param width
	 * @param height
	 */
	public void setShowRect(int left,int top,int width,int height){
		this.showLeft=left;
		this.showTop=top;
		this.showWidth=width;
		this.showHeight=height;
	}
	
	public void setStartTimeUs(long time){
		this.startTimeUs=time;
	}
}
