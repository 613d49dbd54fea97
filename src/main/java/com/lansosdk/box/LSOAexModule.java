/*
 * Gathers the inputs for one AEX template: a json source given as a file path or an input stream,
 * an optional replacement background video played through a frame feeder, an optional
 * colour-plus-mask MV video, and an optional audio file with its volume. prepareAsync hands the
 * json source to AexJsonLoader with a parse callback bound to this object, and the result arrives
 * through OnAexJsonPrepareListener. The size, duration, text and image queries all read aexHandle,
 * so it must be non-null before they are called. release stops only the background feeder.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;
import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.LSOAexText;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * AEX模块对象; 可设置背景视频, MV视频和声音.
 */
public class LSOAexModule{
	
	/**
	 * Parsed template, read by the size, duration, list and toString methods; only toString checks
	 * it for null.
	 */
	protected AexComposition aexHandle;
	protected MediaSource backgroundVideo=null;
	protected MaskedVideoAsset mvVideo;		//MV的数据源;也就是带遮罩的视频背景
	/**
	 * Feeds frames of backgroundVideo; replaced by each successful setBackGroundVideo and released
	 * by release().
	 */
	protected VideoFrameFeeder backgroundPlayer=null;
	private float        audioVolume=1.0f;
	protected String     audioPath;	//声音的路径地址
	
	String          filePath;	//json文件的地址
	private InputStream jsonInputStream;	// json文件的Stream对象.
	
	OnAexJsonPrepareListener prepareListener=null;
	
    /**
     * 创建LSOAexModule
     * @param filePath json文件的路径.
     */
	public LSOAexModule(String filePath) {
		 this.filePath=filePath;
	}
    /**
     * 根据json的输入流,创建LSOAexModule
     * @param inputStream json文件的输入流对象.
     */
	public LSOAexModule(InputStream inputStream) {
		this.jsonInputStream=inputStream;
	}
	
	
	public void release() {
		if(backgroundPlayer!=null){
			backgroundPlayer.release();
			backgroundPlayer=null;
		}
	}
    /**
     *prepare异步,在回调函数中执行. 
     * @param context 上下文
     * @param listener 回调函数
     */
	public void prepareAsync(Context context,OnAexJsonPrepareListener listener){
		this.prepareListener=listener;
		
		// With a null listener nothing is loaded at all.
		if(this.prepareListener==null){
			return;
		}
		
	   // A file path wins over a stream when both are set.
	   if(this.filePath !=null){
		   AexJsonLoader.loadFromPath(context,filePath, new AexJsonParseCallback(LSOAexModule.this));
	   }else if(this.jsonInputStream !=null){
		   AexJsonLoader.loadFromStream(context, jsonInputStream, new AexJsonParseCallback(LSOAexModule.this));
	   }else{
		   // With neither a path nor a stream, failure is reported at once on the calling thread
		   // with a null result.
		   if(prepareListener!=null){
			   prepareListener.onPrepared(false,null);
		   }
	   }
	}
	
    /**
	 * 设置AEX模板的背景视频.
	 * 本方法可以替换AEP包的背景视频;
	 * 
	 * @param backGroundPath 背景视频的路径;
	 * @throws Exception
	 */
    public void setBackGroundVideo(String backGroundPath) throws Exception{
    	MediaSource source =new MediaSource(backGroundPath);
    	// Only a source that prepares successfully replaces the current one; on failure the
    	// previous video and its feeder stay in place.
    	if(source.prepare()){
    		this.backgroundVideo=source;
    		
    		// The old feeder is released before the new one is created, so the module never keeps
    		// two feeders running.
    		if(backgroundPlayer!=null){
        		backgroundPlayer.release();
        		backgroundPlayer=null;
        	}
    		this.backgroundPlayer=new VideoFrameFeeder(source);
    		this.backgroundPlayer.start();
    	}
     }
    /**
     * 设置MV类型的数据
     * @param colorVideoPath  有颜色的视频
     * @param maskVideoPath  遮罩视频,视频中白色部分代表不透明,即要是显示的区域.
     * @throws Exception
     */
    public void setMvVideo(String colorVideoPath, String maskVideoPath) throws Exception {
        // If either file is missing the call does nothing and throws nothing, and any earlier MV
        // video is kept.
        if(FileUtils.fileExist(colorVideoPath) && FileUtils.fileExist(maskVideoPath)){
           
              mvVideo=new MaskedVideoAsset(colorVideoPath,maskVideoPath);
         }
    }
    
  
    /**
     * 设置AEX模块的声音; 文件存在且含有音频时才生效.
     * @param aexPath  声音所在路径;
     */
	public void addAudioPath(String aexPath){
		MediaSource mediaSource=new MediaSource(aexPath);
		// audioPath changes only when the file exists, the source prepares and it has an audio
		// track; otherwise the earlier path is kept.
		if(FileUtils.fileExist(aexPath))
		{
		   if(mediaSource.prepare() && mediaSource.hasAudio()){
			   this.audioPath=aexPath;
		   }
		}
	}
	
	public int getWidth(){
		// No null check here: calling this before aexHandle is set throws NullPointerException, as
		// do the other size and duration getters.
		return aexHandle.getWidth();
	}

	public int getHeight(){
		return aexHandle.getHeight();
	}

	public long getDurationUs() {
		return aexHandle.getDurationUs();
	}
	
	/**
	 * 获取AEP内所有的文字内容；
	 */
	public List<LSOAexText> getAexTextList(){
		// The lock covers only fetching the list reference; callers iterate the returned list
		// outside it.
		synchronized (this) {
			return aexHandle.getTexts();
		}
	}
	
	/**
	 * 获取AEP内,所有的图片对象列表;
	 */
	public List<LSOAexImage> getAexImageList(){
		synchronized (this) {
			return aexHandle.getImages();
		}
	}
	/**
	 * 设置AEP的音频音量,既接口添加进去的音频的音量;
	 * @param volume  本方法不做数值检测,
	 */
	public void setAudioVolume(float volume) {
		this.audioVolume=volume;
	}
	/**
	 * 返回音频的音量, 缺省为1.0f;
	 */
	public float getAudioVolume() {
		return audioVolume;
	}
	
	/**
	 * 某个json文件是否存在;
	 */
    public static boolean fileExist(String aepPath) {
 	      if (aepPath ==null) {
 		         return false;
 	        } else {
 	        	  File file = new File(aepPath);
 	            // File.exists is also true for a directory at that path.
 	            if (file.exists()) {
 	               return true;
 	            } else {
 	               return false;
 	            }
 	        }
    }
    
	@Override
	public String toString() {
		// Builds one line per template image; returns an empty string when aexHandle is null or
		// has no images.
		String text ="";
		if(aexHandle!=null){
			List<LSOAexImage> mlist=aexHandle.getImages();
		   for(LSOAexImage img:mlist){
			   text +="* 图片名字: "+img.getImageId()+" width: "+img.getWidth()+" height: "+img.getHeight()+" 开始时间(start Time):"+img.getStartTimeS()+" 时长(duration):"+img.getDurationS();
			   text +="\n";
		    }
		}
		return text;
	}
	
	
	
	

}
