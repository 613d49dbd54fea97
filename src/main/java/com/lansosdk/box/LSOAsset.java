/*
 * Wraps one media source: a bitmap, a video, an MV color and mask pair, a GIF or an audio file.
 * The constructor chooses the kind from its arguments or from the file extension. The size and
 * duration getters check the kinds in a fixed order and fall back to default values when none is
 * set, and the is* queries report which kind is held. release marks the asset as released and
 * releases the held sources.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 素材<br>
 * 图片; GIF; MP4视频; MV视频; 音频;<br>
 */
public class LSOAsset extends LSOObject {

	/**
	 * Each public constructor sets at most one of these; the getters check them in the order
	 * bitmap, video, MV, GIF, with audio also checked for duration.
	 */
	protected BitmapAsset bitmapAsset=null;
	protected MediaAsset videoAsset=null;
	protected MaskedVideoAsset mvAsset=null;
	protected GifDecoder gifAsset=null;
	private AudioAsset audioAsset=null;
	
	
	/**
	 * Set by release and read through isReleased, so holders can tell the asset is no longer
	 * usable.
	 */
	private AtomicBoolean released=new AtomicBoolean(false);
	
	/**
	 * For subclasses that hold their source themselves (LSOBitmapAsset, LSOVideoAsset, ...).
	 */
	protected LSOAsset() {
	}

	/**
	 * 用一个bitmap创建素材.<br>
	 */
	public LSOAsset(Bitmap bmp) throws Exception {
		// A null or recycled bitmap is rejected before anything is stored.
		if (bmp == null || bmp.isRecycled()) {
			throw new Exception("LSOAsset ERROR. input bmp error :");
		} 
		// 1920 x 1440 is 2,764,800 pixels; a larger bitmap is rejected, and the message points to
		// the path constructor.
		if( (bmp.getWidth() * bmp.getHeight()) > (1920 * 1440) ){//分辨率过大
			throw new Exception("LSOAsset ERROR. input bitmap Consume memory, please use String Path : bitmap size :"
					+bmp.getWidth()+" x "+bmp.getHeight());
		}
		// Passes false as the flag; the two-argument constructor lets the caller choose it.
		bitmapAsset = new BitmapAsset(bmp, false);
	}
	
	/**
	 * 用一个bitmap创建素材.<br>
	 * @param bmp 需要传入一个bitmap<br>
	 * @param shouldRec 传递给图片素材的标记<br>
	 */
	public LSOAsset(Bitmap bmp, boolean shouldRec) throws Exception {
		if (bmp == null || bmp.isRecycled()) {
			throw new Exception("LSOAsset ERROR. input bmp error :");
		} 

		if( (bmp.getWidth() * bmp.getHeight()) > (1920 * 1440) ){//分辨率过大
			throw new Exception("LSOAsset ERROR. input bitmap Consume memory, please use String Path : bitmap size :"
		+bmp.getWidth()+" x "+bmp.getHeight());
		}
		bitmapAsset = new BitmapAsset(bmp, shouldRec);
	}
	/**
	 * 创建一个素材,可以支持图片,视频,GIF以及音频<br>
	 * Create a material that supports images, videos, gifs and audios
	 * @param filePath
	 * @throws Exception
	 */
	public LSOAsset(String filePath) throws Exception {
		// For a missing file the constructor returns with no source set, so the getters return
		// their defaults.
		if(FileUtils.fileExist(filePath)){
			
			// The extension decides the kind, tested in the order image, video, GIF, audio; any
			// other extension throws.
			String suffix = TimeUtil.getFileExtension(filePath);
			
			if (TimeUtil.isImageExtension(suffix)) {
				bitmapAsset = new BitmapAsset(filePath);
			} else if(TimeUtil.isVideoExtension(suffix) ){
				 videoAsset=new MediaAsset(filePath);
			}else if(TimeUtil.isGifExtension(suffix) ){
				gifAsset=new GifDecoder(filePath);
			}else if(TimeUtil.isAudioExtension(suffix)){
				audioAsset=new AudioAsset(filePath);
			}else{
				throw new Exception("LSOAsset ERROR. input path error :"+filePath);
			}
		}
	}
	/**
	 * 创建一个遮罩资源,本函数的文件路径为视频路径<br>
	 * Create a mask resource, the path to this function is the video path
	 * @param colorPath 颜色视频路径
	 * @param maskPath 遮罩视频路径
	 * @throws Exception
	 */
	public LSOAsset(String colorPath, String maskPath) throws Exception {
		// If either file is missing, no source is set; otherwise only an mp4 color file is
		// accepted.
		if(FileUtils.fileExist(colorPath)  && FileUtils.fileExist(maskPath) ){
			String suffix = TimeUtil.extractExtension(colorPath);
			if( "mp4".equalsIgnoreCase(suffix) ) {//从资源后缀, 断定是mp4视频.
				mvAsset = new MaskedVideoAsset(colorPath,maskPath);
			} else {
				throw new Exception("LSOAsset ERROR. input path error :"+colorPath);
			}
		}
	}

	public int getWidth() {
		if(bitmapAsset!=null){
			return bitmapAsset.getWidth(); 
		}else if(videoAsset!=null){
			
			return videoAsset.getWidth(); 
		}else if(mvAsset!=null){
			return mvAsset.width; 
		}else if(gifAsset!=null){
			return gifAsset.getWidth(); 
		}else{
			// Audio-only or empty assets have no width, so 320 is returned and the case is logged.
			LSOLog.e(" get width is error. return 320");
			return 320; 
		}

	}

	public int getHeight() {
		if(bitmapAsset!=null){
			return bitmapAsset.getHeight(); 
		}else if(videoAsset!=null){
			
			return videoAsset.getHeight();
		}else if(mvAsset!=null){
         	return  mvAsset.height;
		}else if(gifAsset!=null){
			return gifAsset.getHeight(); 
		}else{
			LSOLog.e(" get height is error. return 320");
			return 320; 
		}
	}
	
	public long getDurationUs() {

		if (bitmapAsset != null) {
			// Bitmaps report a fixed 3,000,000 microseconds, which is 3 seconds.
			return 3000 * 1000;
		} else if (videoAsset != null) {
			return videoAsset.getDurationUs();
		} else if (mvAsset != null) {
			return mvAsset.getDurationUs();
		} else if (gifAsset != null) {
			return gifAsset.getDurationUs();
		} else if (audioAsset != null) {
			return audioAsset.getDuration();
		}else {
			// With no source, the duration is 1,000,000 microseconds.
			return 1000 * 1000;
		}
	}
	
	public boolean isVideo(){
		if(videoAsset!=null){
			return true;
		}else{
			return false;
		}
	}
	public boolean isMV(){
		if(mvAsset!=null){
			return true;
		}else{
			return false;
		}
	}
	public boolean isBitmap(){
		if(bitmapAsset!=null){
			return true;
		}else{
			return false;
		}
	}
	public boolean isGif(){
		if(gifAsset!=null){
			return true;
		}else{
			return false;
		}
	}
	public boolean isAudio(){
		if(audioAsset!=null){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 标记当前LSOAsset是否已经被外部进行过释放操作;<br>
	 *  Marks whether the current LSOAsset has been released externally;
	 * @return true 已经应该被释放了;
	 */
	public boolean isReleased(){
		return released.get();
	}
	@Override
	public void release() {
		// The flag is set first, so isReleased is already true while the sources are being
		// released.
		released.set(true);
		if(bitmapAsset!=null){
			bitmapAsset.release();
			bitmapAsset=null;
		}
		if(videoAsset!=null){
			videoAsset=null;
		}
		if(mvAsset!=null){
			mvAsset.release();
			mvAsset=null;
		}
		if(gifAsset!=null){
			gifAsset.release();
			gifAsset=null;
		}
	}
}
